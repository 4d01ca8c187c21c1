package fc.dessy.querying;

import fc.dessy.DessyConfig;
import fc.dessy.api.IndexKeeper;
import fc.dessy.api.VirtualDir;
import fc.dessy.storage.WordCountSet;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.ComparablePair;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns a virtual directory path into index queries and answers it with the matching files.
 * A path such as //author:/smith/any:/walk/operator:/or/any:/run is read as pairs of a property
 * directory and a value; each pair is one "prop:value" query, pairs are ANDed, and
 * "operator:/or" joins the pairs on both sides of it into one group of alternatives. Umbrella
 * directories (virtual:, metadata:) are passed over.
 */
public class Query {
	public static final String OPERATOR_AND = "operator:and";
	public static final String OPERATOR_OR = "operator:or";

	/** BM25 parameters. */
	private static final double K1 = 1.2;
	private static final double B = 0.75;

	/** Results by the absolute path of the virtual dir, kept while fc.dessy.cache.results is on. */
	private static final Map<String, List<SyxawFile>> cache = new HashMap<String, List<SyxawFile>>();

	/**
	 * The first list holds the rule joining the later lists (always "operator:and"). Each later
	 * list is one group of "prop:value" queries separated by "operator:or".
	 */
	public static LinkedList<List<Object>> getQuerySets(SyxawFile vdir) {
		LinkedList<List<Object>> sets = new LinkedList<List<Object>>();
		List<Object> rule = new ArrayList<Object>();
		rule.add(OPERATOR_AND);
		sets.add(rule);

		LinkedList<String> names = new LinkedList<String>();
		for (SyxawFile f = vdir; f != null && !f.exists(); f = f.getParentFile()) {
			names.addFirst(f.getName());
		}

		String prop = null;
		boolean or = false;
		List<Object> group = null;
		for (String n : names) {
			if (VirtualDir.isvirtual_umbrella(n)) {
				continue;
			}
			if (n.endsWith(":")) {
				prop = n;
				continue;
			}
			if (prop == null) {
				continue;
			}
			String q = prop + n;
			prop = null;
			if (q.equals(OPERATOR_OR)) {
				or = group != null;
			} else if (or) {
				group.add(OPERATOR_OR);
				group.add(q);
				or = false;
			} else {
				group = new ArrayList<Object>();
				group.add(q);
				sets.add(group);
			}
		}
		return sets;
	}

	/**
	 * The files matching the virtual dir, best first (BM25 unless fc.dessy.rankmethod names
	 * another method, which leaves them in document order). A query below a real subdirectory
	 * keeps only the files under it. Never null.
	 */
	public static List<SyxawFile> getResults(SyxawFile vdir) {
		if (vdir == null) {
			return new ArrayList<SyxawFile>();
		}
		String key = vdir.toString();
		if (DessyConfig.CACHE_RESULTS) {
			synchronized (cache) {
				List<SyxawFile> c = cache.get(key);
				if (c != null) {
					return new ArrayList<SyxawFile>(c);
				}
			}
		}
		LinkedList<List<Object>> sets = getQuerySets(vdir);
		sets.removeFirst();
		Map<Long, Double> scores = null;
		Map<Long, Double> lengths = new HashMap<Long, Double>();
		Set<String> props = sets.isEmpty() ? null : IndexKeeper.getVirtualDirs();
		for (List<Object> group : sets) {
			Map<Long, Double> g = new HashMap<Long, Double>();
			for (Object o : group) {
				if (!OPERATOR_OR.equals(o)) {
					score((String) o, g, props, lengths);
				}
			}
			if (scores == null) {
				scores = g;
			} else {
				scores.keySet().retainAll(g.keySet());
				for (Map.Entry<Long, Double> e : scores.entrySet()) {
					e.setValue(e.getValue() + g.get(e.getKey()));
				}
			}
		}

		List<SyxawFile> results = new ArrayList<SyxawFile>();
		if (scores != null) {
			final Map<Long, Double> s = scores;
			List<Long> dnums = new ArrayList<Long>(s.keySet());
			Collections.sort(dnums);
			if (DessyConfig.RANK_METHOD == null || DessyConfig.RANK_METHOD.equalsIgnoreCase("bm25")) {
				Collections.sort(dnums, new Comparator<Long>() {
					public int compare(Long a, Long b) {
						return Double.compare(s.get(b), s.get(a));
					}
				});
			}
			String base = null;
			SyxawFile start = vdir;
			while (start != null && !start.exists()) {
				start = start.getParentFile();
			}
			if (start != null && !isRoot(start)) {
				base = start.toString() + File.separator;
			}
			for (Long d : dnums) {
				SyxawFile f = getFile(d);
				if (f != null && f.exists() && (base == null || f.toString().startsWith(base))) {
					results.add(f);
				}
			}
		}
		if (DessyConfig.CACHE_RESULTS) {
			synchronized (cache) {
				cache.put(key, new ArrayList<SyxawFile>(results));
			}
		}
		return results;
	}

	/**
	 * Adds the BM25 weight of one "prop:value" query to the score of every file it matches. The
	 * counts come from the index, already scaled by Bm25.propWeight for "any:" queries.
	 */
	private static void score(String q, Map<Long, Double> g, Set<String> props, Map<Long, Double> lengths) {
		WordCountSet dnums = IndexKeeper.getUids(q);
		if (dnums == null || dnums.size() == 0) {
			return;
		}
		double n = dnums.size();
		double docs = Math.max(IndexKeeper.getDocumentCount(), n);
		double idf = Math.log(1 + (docs - n + 0.5) / (n + 0.5));
		double avg = IndexKeeper.getAverageWordCount(q.substring(0, q.indexOf(':') + 1));
		for (ComparablePair<Long, Integer> p : dnums) {
			long d = p.getFirst();
			Double len = lengths.get(d);
			if (len == null) {
				double l = 0;
				if (props != null) {
					for (String prop : props) {
						l += IndexKeeper.getFileWordCount(d, prop);
					}
				}
				len = l;
				lengths.put(d, len);
			}
			double norm = (avg > 0 && !Double.isInfinite(avg) && !Double.isNaN(avg)) ? len / avg : 1;
			double tf = Math.max(p.getSecond(), 1);
			double w = idf * tf * (K1 + 1) / (tf + K1 * (1 - B + B * norm));
			Double old = g.get(d);
			g.put(d, old == null ? w : old + w);
		}
	}

	/**
	 * The file of a document number: the number is the var-long at the start of the file's UID.
	 */
	private static SyxawFile getFile(long dnum) {
		byte[] v = VarLongUtil.longToVarLong(dnum);
		byte[] b = new byte[16];
		System.arraycopy(v, 0, b, 0, Math.min(v.length, b.length));
		try {
			return Syxaw.getFile(UID.createFromBytes(b));
		} catch (RuntimeException e) {
			Log.log("No file for document " + dnum, Log.WARNING, e);
			return null;
		}
	}

	public static void invalidateCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	public static boolean isRoot(SyxawFile f) {
		if (f == null || ServerConfig.ROOT_FOLDER_FILE == null) {
			return false;
		}
		return new File(f.toString()).getAbsoluteFile().equals(ServerConfig.ROOT_FOLDER_FILE.getAbsoluteFile());
	}
}
