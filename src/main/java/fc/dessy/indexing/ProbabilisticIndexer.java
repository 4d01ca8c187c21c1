/*
 * Samples files from a directory tree for indexing, accepting each with a probability that depends
 * on its size, up to a fixed number of files. crawl walks the tree depth-first with an explicit
 * stack and hands accepted files to IndexKeeper.indexFile for queuing; the index methods are then
 * called later for each queued item and return a numbered log line. The random generator is seeded
 * from the constructor, so a fixed seed and an unchanged tree give the same sample.
 */
package fc.dessy.indexing;

import fc.dessy.api.IndexKeeper;
import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.Stack;
import fc.util.log.Log;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Random;

public class ProbabilisticIndexer extends BasicIndexer {

	private Random generator = null;
	/**
	 * Upper bound on files accepted by crawl; Scheduled counts acceptances across all crawl calls
	 * on this instance.
	 */
	private int MaxFilesToIndex = 0;
	private int Scheduled = 0;
	private int indexed = 0;
	/**
	 * Size in bytes at which the acceptance probability reaches 1.
	 */
	private double filesize = 0;

	public ProbabilisticIndexer() {
		// Seeds from the current time, so each run samples differently.
		this (new Date().getTime(),	20000, 
				805152);
	}

	public ProbabilisticIndexer(long seed, int numoffiles, int filesize) {
		super();
		generator = new Random(seed);
		this.MaxFilesToIndex = numoffiles;
		this.Scheduled = 0;
		this.filesize = filesize;
		Log.log("Probabilistic Indexer initialized with " 
				+ "seed=" + seed + ", maxfiles=" + numoffiles 
				+ ", ensurefilesofsize=" + filesize, Log.INFO);
	}

	/**
	 * Dot-named entries and their subtrees are skipped, and reaching the acceptance limit ends the
	 * whole walk at once, not just the current directory.
	 */
	public void crawl(SyxawFile f) {
		if (f.getName().startsWith("."))
			return;
		if (!f.exists()) {
			Log.log("Sorry, " + f + "does not exist.", Log.ERROR);
			return;
		}
		Stack s = new Stack();
		s.push(f);
		while (!s.isEmpty()) {
			SyxawFile sf = (SyxawFile) s.pop();
			// Only the entries of popped directories are examined; a plain file passed as the root
			// is never itself considered.
			String[] children = sf.list();
			SyxawFile result;
			for (int i = 0; i < children.length; i++) {
				result = sf.getChildFile(children[i]);
				if (result.getName()
						.startsWith(".")) {
					continue;
				}
				if (result.isDirectory()) {
					s.push(result);
				} else if (result.isFile()) {
					if (Scheduled >= MaxFilesToIndex) {
						return;
					} else {
						if (checkProb(result)) {
							IndexKeeper.indexFile(result);
							Scheduled++;
						}
					}
				}

			}
		}

	}

	private boolean checkProb(SyxawFile f)  {
		long lth = -1;
		try {
			lth = f.getFullMetadata().getLength();
		} catch (FileNotFoundException e) {
			Log.log("File not found: " + f, Log.FATAL, e);
			return false;
		}
		return checkProb (lth);
	}
	/**
	 * The probability is 1 + ln(lth / filesize) / 5: a file of filesize bytes or more is always
	 * accepted, one of filesize / e bytes is accepted with probability 0.8, and one of filesize /
	 * e^5 bytes or less is never accepted; an empty file gives the logarithm of zero, negative
	 * infinity, and is always rejected.
	 */
	private boolean checkProb(long lth)  {
		double d = generator.nextDouble();
		double prob = 0;

		prob = (5 + Math.log(lth / filesize))
				/ 5;
		if (prob <= d) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A missing file returns null without increasing the count; unlike FullIndexer, a message is
	 * returned whenever indexing happens, regardless of the logging setting.
	 */
	public String index (SyxawFile f) {
		double lth = -1;
		try {
			lth = f.getFullMetadata().getLength();
		} catch (FileNotFoundException e) {
			Log.log("File not found: " + f, Log.FATAL, e);
			return null;
		}
		indexed++;
		return indexed + " l=" + lth + " " + indexFile (f) + " msec.";
	}
	
	@Override
	public String index (StoredObject f) {
		double lth = f.getLength();
		indexed++;
		return indexed + " l=" + lth + " " + indexObject (f) + " msec.";
	}

	
}
