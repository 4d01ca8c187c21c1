package fc.syxaw.hierfs;

import fc.syxaw.api.Metadata;
import fc.syxaw.fs.SynchronizationServer;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.storage.hfsbase.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the file layer's file (fc.syxaw.hierfs.SyxawFile): a java.io.File-like handle on
 * an absolute, normalized path (toString()), with a persistent UID (see Syxaw), a link and sync.
 * A path that does not exist on disk (a virtual directory such as //any:/word) is still a
 * SyxawFile: exists() is false, and it gets a UID like any other path.
 *
 * Links. A link names an object on another instance, whose SynchronizationServer serves it:
 *   host[:port]/path          a file or directory by root-relative path ("host/" = its root)
 *   host[:port]/@uid[/path]   a file or directory by its UID (UID.toBase64()), or a path below
 *                             that directory; so a child's link is always its parent's + "/name"
 *   host/hash?url             a web-gateway link (InternetLocation): the content of url, fetched
 *                             over HTTP (honouring http.proxyHost/http.proxyPort)
 * The port, when left out, is Config.SYNC_PORT (syxaw.syncport, default 8891); it is the port of
 * the sync server, not of the remote API. A directory sync links each new child to
 * host[:port]/@uid. getLink() is null until a link is set.
 */
public class SyxawFile {

	private final File file;

	public SyxawFile(File f) {
		file = f.getAbsoluteFile().toPath().normalize().toFile();
	}

	public File getFile() {
		return file;
	}

	public boolean canRead() {
		return file.canRead();
	}

	public boolean canWrite() {
		return file.canWrite();
	}

	public boolean createNewFile() throws IOException {
		return file.createNewFile();
	}

	/** Deletes the file; its path keeps its UID. */
	public boolean delete() {
		return file.delete();
	}

	public boolean exists() {
		return file.exists();
	}

	public SyxawFile getChildFile(String name) {
		return new SyxawFile(new File(file, name));
	}

	public Metadata getFullMetadata() throws FileNotFoundException {
		return getMetadata();
	}

	/** The file's data, or null when it cannot be opened. */
	public InputStream getInputStream() {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public String getLink() {
		return Syxaw.getLink(file);
	}

	public Metadata getMetadata() throws FileNotFoundException {
		if (!file.exists())
			throw new FileNotFoundException(file.getPath());
		final long length = file.length(), modTime = file.lastModified();
		return new Metadata() {
			public long getLength() {
				return length;
			}

			public long getModTime() {
				return modTime;
			}
		};
	}

	public String getName() {
		return file.getName();
	}

	public SyxawFile getParentFile() {
		File p = file.getParentFile();
		return p == null ? null : new SyxawFile(p);
	}

	public UID getUid() {
		return Syxaw.getUid(file);
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean isFile() {
		return file.isFile();
	}

	/** Like File.list(); the root's listing leaves out the system folder. */
	public String[] list() {
		String[] names = file.list();
		if (names == null || !file.equals(ServerConfig.ROOT_FOLDER_FILE))
			return names;
		List<String> l = new ArrayList<String>();
		for (String n : names)
			if (!n.equals(ServerConfig.SYSTEM_FOLDER))
				l.add(n);
		return l.toArray(new String[l.size()]);
	}

	public boolean mkdir() {
		return file.mkdir();
	}

	/** Renames the file; its UID and link, and those of the paths below it, go along. */
	public boolean renameTo(SyxawFile dest) {
		if (!file.renameTo(dest.file))
			return false;
		Syxaw.moved(file, dest.file);
		return true;
	}

	/**
	 * The "touch" form (ui.Util.fileModified: null link, all true): a non-null link is set; when
	 * the data is marked modified (third argument) the modification time becomes now.
	 */
	public void setLink(String link, boolean metaModified, boolean dataModified,
			boolean setMeta, boolean setData) {
		if (link != null)
			Syxaw.setLink(file, link);
		if (dataModified && file.exists())
			file.setLastModified(System.currentTimeMillis());
	}

	/**
	 * Sets the link (see the forms above); null keeps the current one. This stand-in keeps no
	 * versions or modification flags: a sync always brings the linked object's current content,
	 * so the version (-1, the newest, at every caller) and the flags select nothing here.
	 */
	public void setLink(String link, Integer version, Boolean metaModified,
			Boolean dataModified, boolean setMeta, boolean setData) {
		if (link != null)
			Syxaw.setLink(file, link);
	}

	/**
	 * Marks the local copy changed: with touch set the modification time becomes now. The
	 * version string (null at the only caller) is not kept by this stand-in.
	 */
	public void setLocal(String version, boolean touch, boolean meta) {
		if ((touch || meta) && file.exists())
			file.setLastModified(System.currentTimeMillis());
	}

	/**
	 * Brings the content named by the link: a file's data, or a directory's tree. A directory
	 * without a link syncs those below it that have one; a file without one fails with a
	 * SynchronizationException, as does a link the other side refuses. One "sync" record per
	 * call goes to fc.syxaw.util.Log.
	 */
	public void sync() throws IOException {
		sync(true, true);
	}

	/**
	 * recursive false keeps a directory sync to the directory's own entries. The second flag
	 * (true at the only caller) has no other setting in this stand-in.
	 */
	public void sync(boolean recursive, boolean all) throws IOException {
		SynchronizationServer.sync(this, recursive);
	}

	public boolean equals(Object o) {
		return o instanceof SyxawFile && file.equals(((SyxawFile) o).file);
	}

	public int hashCode() {
		return file.hashCode();
	}

	public String toString() {
		return file.getPath();
	}
}
