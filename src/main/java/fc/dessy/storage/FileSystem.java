package fc.dessy.storage;

import java.io.File;

/**
 * The indexed file system as a whole. FS_INSTANCE is set when the index is set up
 * (IndexKeeper.init) and gives the document count ranking divides by.
 */
public class FileSystem {

	public static FileSystem FS_INSTANCE;

	private final File root;

	public FileSystem(File root) {
		this.root = root;
	}

	/** Regular files under the root, leaving out names starting with '.' as the crawl does. */
	public long getFileCount() {
		return count(root);
	}

	private static long count(File dir) {
		File[] l = dir == null ? null : dir.listFiles();
		if (l == null) return 0;
		long n = 0;
		for (File f : l) {
			if (f.getName().startsWith(".")) continue;
			if (f.isDirectory()) n += count(f);
			else if (f.isFile()) n++;
		}
		return n;
	}
}
