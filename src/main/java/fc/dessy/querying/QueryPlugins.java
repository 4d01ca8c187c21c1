package fc.dessy.querying;

import fc.dessy.querying.plugins.ModificationDatePlugin;
import fc.syxaw.hierfs.SyxawFile;

import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic values of property directories, such as "today" in "mod-date:". A plugin registers
 * for one property; its values are listed as special dirs of that property and rewritten into
 * indexed words before the index is asked.
 */
public class QueryPlugins {

	/** A source of dynamic values for one property. */
	public interface Plugin {
		/** The dynamic value names. */
		String[] getSpecials();
		/** The indexed word for a dynamic value, or null if the value is not dynamic. */
		String handleDynamic(String value);
	}

	private static final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

	static {
		// Queries may come before the indexing helpers (which also create it) are loaded.
		new ModificationDatePlugin();
	}

	public static void register(String property, Plugin p) {
		synchronized (plugins) {
			plugins.put(property, p);
		}
	}

	private static Plugin get(String property) {
		synchronized (plugins) {
			return plugins.get(property);
		}
	}

	public static String[] getSpecials(SyxawFile vdir) {
		Plugin p = vdir == null ? null : get(vdir.getName());
		return p == null ? new String[0] : p.getSpecials();
	}

	/**
	 * "prop:value" with a dynamic value becomes "prop:word"; any other query is returned as is.
	 */
	public static String handleDynamic(String query) {
		if (query == null) {
			return null;
		}
		int col = query.indexOf(':') + 1;
		Plugin p = col > 0 ? get(query.substring(0, col)) : null;
		String w = p == null ? null : p.handleDynamic(query.substring(col));
		return w == null ? query : query.substring(0, col) + w;
	}
}
