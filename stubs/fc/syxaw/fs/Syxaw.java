package fc.syxaw.fs;

import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.syxaw.storage.hfsbase.Toolkit;
import fc.util.bytedb.ByteDb;
import fc.util.bytedb.SdbmByteDb;
import fc.util.dessy.VarLongUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Stand-in for the file layer's entry point (fc.syxaw.fs.Syxaw): files under
 * ServerConfig.ROOT_FOLDER, and the store that keeps each path's number (its UID) and link across
 * restarts, an SdbmByteDb in &lt;root&gt;/.syxaw/fs. Keys there: "p"+path = var-long number,
 * "n"+number = path, "l"+path = link, "next" = next number; a path is root-relative ("/" the
 * root, "/a/b"), or "!"+absolute path outside the root. Any path gets a number when its UID is
 * first asked for, whether it exists or not (virtual directories need one for NFS handles and
 * caches), and keeps it after a delete; a rename carries it along.
 */
public class Syxaw {

	private static final Object LOCK_MANAGER = new Object();

	private static Toolkit toolkit;

	private static ByteDb db;

	private static long next;

	/**
	 * "//a/b" is relative to the root ("//" the root itself); any other path is a file path, made
	 * absolute.
	 */
	public static SyxawFile getFile(String path) {
		if (path.startsWith("//"))
			return new SyxawFile(new File(ServerConfig.ROOT_FOLDER_FILE, path.substring(2)));
		return new SyxawFile(new File(path));
	}

	public static SyxawFile getFile(SyxawFile parent, String name) {
		return parent.getChildFile(name);
	}

	/** The file that has this UID, or null if no path has it. */
	public static synchronized SyxawFile getFile(UID uid) {
		byte[] key = store().lookup(key("n" + uid.getNumber()));
		return key == null ? null : new SyxawFile(fileOf(new String(key, StandardCharsets.UTF_8)));
	}

	/** The lock that the sync server and SyxawFile.sync take around replacing or reading a file. */
	public static Object getLockManager() {
		return LOCK_MANAGER;
	}

	public static synchronized Toolkit getToolkit() {
		if (toolkit == null)
			toolkit = new Toolkit();
		return toolkit;
	}

	/** The UID of the (normalized, absolute) file, given a new number if it has none. */
	public static synchronized UID getUid(File f) {
		String p = pathKey(f);
		byte[] n = store().lookup(key("p" + p));
		if (n == null) {
			long num = next++;
			db.update(key("next"), Long.toString(next).getBytes(StandardCharsets.UTF_8));
			n = VarLongUtil.longToVarLong(num);
			db.update(key("p" + p), n);
			db.update(key("n" + num), key(p));
		}
		return UID.createFromBytes(n);
	}

	/** The UID if the path has one, else null. */
	public static synchronized UID peekUid(File f) {
		byte[] n = store().lookup(key("p" + pathKey(f)));
		return n == null ? null : UID.createFromBytes(n);
	}

	public static synchronized String getLink(File f) {
		byte[] l = store().lookup(key("l" + pathKey(f)));
		return l == null ? null : new String(l, StandardCharsets.UTF_8);
	}

	public static synchronized void setLink(File f, String link) {
		store().update(key("l" + pathKey(f)), key(link));
	}

	/** Carries the numbers and links of from and the paths below it over to to. */
	public static synchronized void moved(File from, File to) {
		String src = pathKey(from), dst = pathKey(to);
		byte[] old = store().lookup(key("p" + dst));
		if (old != null) {
			db.delete(key("n" + VarLongUtil.varLongToLong(old)));
			db.delete(key("p" + dst));
		}
		db.delete(key("l" + dst));
		List<byte[]> keys = new ArrayList<byte[]>();
		for (Enumeration e = db.keys(); e.hasMoreElements();)
			keys.add((byte[]) e.nextElement());
		for (byte[] k : keys) {
			String s = new String(k, StandardCharsets.UTF_8);
			if (s.length() < 1 || (s.charAt(0) != 'p' && s.charAt(0) != 'l'))
				continue;
			String p = s.substring(1);
			if (!p.equals(src) && !p.startsWith(src.equals("/") ? "/" : src + "/"))
				continue;
			String np = dst + p.substring(src.length());
			byte[] v = db.lookup(k);
			db.delete(k);
			db.update(key(s.charAt(0) + np), v);
			if (s.charAt(0) == 'p')
				db.update(key("n" + VarLongUtil.varLongToLong(v)), key(np));
		}
	}

	/** Every path that has a number, with it. */
	public static synchronized List<Object[]> numberedPaths() {
		List<Object[]> l = new ArrayList<Object[]>();
		for (Enumeration e = store().keys(); e.hasMoreElements();) {
			String s = new String((byte[]) e.nextElement(), StandardCharsets.UTF_8);
			if (s.startsWith("p"))
				l.add(new Object[] {fileOf(s.substring(1)),
						VarLongUtil.varLongToLong(db.lookup(key(s)))});
		}
		return l;
	}

	/** The path that has this number, or null. */
	public static synchronized File fileOfNumber(long num) {
		byte[] p = store().lookup(key("n" + num));
		return p == null ? null : fileOf(new String(p, StandardCharsets.UTF_8));
	}

	/** Gives the path the number (used by Toolkit.check to mend the store). */
	public static synchronized void setNumber(File f, long num) {
		String p = pathKey(f);
		store().update(key("p" + p), VarLongUtil.longToVarLong(num));
		db.update(key("n" + num), key(p));
		if (num >= next) {
			next = num + 1;
			db.update(key("next"), Long.toString(next).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Closes the store; the next use opens it again (after Toolkit.clean removed it). */
	public static synchronized void closeStore() {
		if (db != null)
			db.close();
		db = null;
	}

	private static ByteDb store() {
		if (db == null) {
			db = new SdbmByteDb(new File(new File(ServerConfig.ROOT_FOLDER_FILE,
					ServerConfig.SYSTEM_FOLDER), "fs"), false);
			byte[] n = db.lookup(key("next"));
			next = n == null ? 1 : Long.parseLong(new String(n, StandardCharsets.UTF_8));
		}
		return db;
	}

	private static byte[] key(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String pathKey(File f) {
		String p = f.getPath();
		String root = ServerConfig.ROOT_FOLDER;
		if (p.equals(root))
			return "/";
		if (p.startsWith(root + File.separator))
			return p.substring(root.length());
		return "!" + p;
	}

	private static File fileOf(String key) {
		if (key.startsWith("!"))
			return new File(key.substring(1));
		return key.equals("/") ? ServerConfig.ROOT_FOLDER_FILE : new File(ServerConfig.ROOT_FOLDER + key);
	}
}
