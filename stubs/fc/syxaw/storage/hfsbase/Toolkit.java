package fc.syxaw.storage.hfsbase;

import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.util.log.Log;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the file layer's maintenance toolkit (Syxaw.getToolkit()): the system folder
 * under the root, and init/clean/check of the store that keeps the files' UIDs and links.
 */
public class Toolkit {

	public static File SYSTEM_FOLDER_FILE =
		new File(ServerConfig.ROOT_FOLDER_FILE, ServerConfig.SYSTEM_FOLDER);

	/**
	 * Checks that every path in the store maps back to its number and that every file under the
	 * root has a UID; with repair, mends what it finds. verbose logs each finding.
	 */
	public void check(boolean repair, boolean verbose) {
		int bad = 0, missing = 0;
		for (Object[] pn : Syxaw.numberedPaths()) {
			File f = (File) pn[0];
			long n = (Long) pn[1];
			if (!f.equals(Syxaw.fileOfNumber(n))) {
				bad++;
				if (verbose)
					Log.log("Number " + n + " of " + f + " maps to " + Syxaw.fileOfNumber(n), Log.WARNING);
				if (repair)
					Syxaw.setNumber(f, n);
			}
		}
		for (File f : tree()) {
			if (Syxaw.peekUid(f) == null) {
				missing++;
				if (verbose)
					Log.log("No UID: " + f, Log.WARNING);
				if (repair)
					Syxaw.getUid(f);
			}
		}
		Log.log("File system check: " + bad + " inconsistent numbers, " + missing +
				" files without UID" + (repair && bad + missing > 0 ? ", repaired" : ""),
				bad + missing > 0 ? Log.WARNING : Log.INFO);
	}

	/** Removes the system folder: UIDs, links and everything else kept there. */
	public void clean(boolean verbose) {
		Syxaw.closeStore();
		int n = delete(SYSTEM_FOLDER_FILE, verbose);
		Log.log("Cleaned " + SYSTEM_FOLDER_FILE + " (" + n + " files removed)", Log.INFO);
	}

	/** Creates the system folder and gives every file under the root a UID. */
	public void init(boolean verbose) {
		if (!SYSTEM_FOLDER_FILE.isDirectory() && !SYSTEM_FOLDER_FILE.mkdirs())
			Log.log("Could not create " + SYSTEM_FOLDER_FILE, Log.ERROR);
		int n = 0;
		for (File f : tree()) {
			UID u = Syxaw.getUid(f);
			n++;
			if (verbose)
				Log.log(f + " " + u, Log.DEBUG);
		}
		Log.log("File system initialized: " + n + " files under " + ServerConfig.ROOT_FOLDER, Log.INFO);
	}

	/** The root and everything below it, except the system folder. */
	private static Set<File> tree() {
		Set<File> all = new HashSet<File>();
		Deque<File> todo = new ArrayDeque<File>();
		todo.push(ServerConfig.ROOT_FOLDER_FILE);
		while (!todo.isEmpty()) {
			File f = todo.pop();
			all.add(f);
			String[] names = java.nio.file.Files.isSymbolicLink(f.toPath()) ? null : f.list();
			if (names != null)
				for (String name : names)
					if (!f.equals(ServerConfig.ROOT_FOLDER_FILE) || !name.equals(ServerConfig.SYSTEM_FOLDER))
						todo.push(new File(f, name));
		}
		return all;
	}

	private static int delete(File f, boolean verbose) {
		int n = 0;
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				n += delete(c, verbose);
		if (f.delete()) {
			n++;
			if (verbose)
				Log.log("Removed " + f, Log.DEBUG);
		}
		return n;
	}
}
