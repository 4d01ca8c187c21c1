package fc.syxaw.fs;

import fc.syxaw.api.SynchronizationException;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the file layer's sync server (fc.syxaw.fs.SynchronizationServer), and the client
 * side of SyxawFile.sync() (link forms: see SyxawFile). The server listens on Config.SYNC_PORT
 * (syxaw.syncport, default 8891) and serves the files under its root, one request per TCP
 * connection, in Data*Stream form:
 *   request  UTF object: a root-relative path ("" = the root), or "@" + UID base64 [+ "/" + a
 *            path below that object]
 *   reply    UTF "file", long length, the bytes
 *          | UTF "dir", int n, n times (boolean isDirectory, UTF uid base64, UTF name)
 *          | UTF "error", UTF message
 * The system folder and paths outside the root are never served.
 */
public class SynchronizationServer implements Runnable {

	private static final int TIMEOUT = 60000;

	private final Object lock;

	public SynchronizationServer(Object lockManager) {
		lock = lockManager;
	}

	public void run() {
		ServerSocket ss;
		try {
			ss = new ServerSocket(Config.SYNC_PORT);
		} catch (IOException e) {
			Log.log("Sync server cannot listen on port " + Config.SYNC_PORT, Log.ERROR, e);
			return;
		}
		Log.log("Sync server listening on port " + Config.SYNC_PORT, Log.INFO);
		while (true) {
			final Socket s;
			try {
				s = ss.accept();
			} catch (IOException e) {
				Log.log("Sync server stopped", Log.ERROR, e);
				return;
			}
			Thread t = new Thread() {
				public void run() {
					serve(s);
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(TIMEOUT);
			DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
			String object = in.readUTF();
			SyxawFile f = resolve(object);
			String[] names = f != null && f.isDirectory() ? f.list() : null;
			if (f == null || !f.exists() || (f.isDirectory() && names == null)) {
				out.writeUTF("error");
				out.writeUTF("No such object: " + object);
			} else if (names != null) {
				out.writeUTF("dir");
				out.writeInt(names.length);
				for (String n : names) {
					SyxawFile c = f.getChildFile(n);
					out.writeBoolean(c.isDirectory());
					out.writeUTF(c.getUid().toBase64());
					out.writeUTF(n);
				}
			} else {
				InputStream is;
				long len;
				synchronized (lock) {
					len = f.getFile().length();
					is = f.getInputStream();
				}
				if (is == null) {
					out.writeUTF("error");
					out.writeUTF("Cannot read " + object);
				} else {
					try (InputStream i = is) {
						out.writeUTF("file");
						out.writeLong(len);
						copy(i, out, len);
					}
				}
			}
			out.flush();
		} catch (IOException e) {
			Log.log("Sync request failed: " + e, Log.WARNING);
		}
	}

	private static SyxawFile resolve(String object) {
		SyxawFile f;
		try {
			int slash = object.indexOf('/');
			f = !object.startsWith("@") ? Syxaw.getFile("//" + object) : Syxaw.getFile(
					UID.createFromBase64(object.substring(1, slash < 0 ? object.length() : slash)));
			if (f != null && object.startsWith("@") && slash >= 0)
				f = f.getChildFile(object.substring(slash + 1));
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (f == null)
			return null;
		String p = f.toString(), root = ServerConfig.ROOT_FOLDER;
		String sys = new File(root, ServerConfig.SYSTEM_FOLDER).getPath();
		if (!p.equals(root) && !p.startsWith(root + File.separator))
			return null;
		if (p.equals(sys) || p.startsWith(sys + File.separator))
			return null;
		return f;
	}

	/** SyxawFile.sync: brings f from its link and logs one "sync" record. */
	public static void sync(SyxawFile f, boolean recursive) throws IOException {
		long start = System.currentTimeMillis();
		long[] count = new long[2];
		syncObject(f, recursive, count);
		fc.syxaw.util.Log.stat("sync", "sync " + f + " <- " + f.getLink() + ": " + count[1] +
				" files, " + count[0] + " bytes, " + (System.currentTimeMillis() - start) + " ms");
	}

	private static void syncObject(SyxawFile f, boolean recursive, long[] count) throws IOException {
		String link = f.getLink();
		if (link == null) {
			if (!f.isDirectory())
				throw new SynchronizationException(f + " has no link");
			String[] names = f.list();
			if (names != null)
				for (String n : names) {
					SyxawFile c = f.getChildFile(n);
					if (c.getLink() != null || (recursive && c.isDirectory()))
						syncObject(c, recursive, count);
				}
			return;
		}
		int slash = link.indexOf('/');
		String address = slash < 0 ? link : link.substring(0, slash);
		String object = slash < 0 ? "" : link.substring(slash + 1);
		int q = object.indexOf('?');
		if (q >= 0 && object.substring(q + 1).matches("[A-Za-z][A-Za-z0-9+.-]*://.*")) {
			if (f.isDirectory())
				throw new SynchronizationException(f + " is a directory, " + link + " a web page");
			count[0] += fetchHttp(f, object.substring(q + 1));
			count[1]++;
			return;
		}
		String host = address;
		int port = Config.SYNC_PORT;
		int colon = address.lastIndexOf(':');
		try {
			if (colon >= 0) {
				port = Integer.parseInt(address.substring(colon + 1));
				host = address.substring(0, colon);
			}
		} catch (NumberFormatException e) {
			host = "";
		}
		if (host.length() == 0)
			throw new SynchronizationException("Bad link " + link + " of " + f);

		List<Object[]> entries = new ArrayList<Object[]>();
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), TIMEOUT);
			s.setSoTimeout(TIMEOUT);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out.writeUTF(object);
			out.flush();
			String kind = in.readUTF();
			if (kind.equals("error"))
				throw new SynchronizationException(link + ": " + in.readUTF());
			if (kind.equals("file")) {
				if (f.isDirectory())
					throw new SynchronizationException(f + " is a directory, " + link + " a file");
				long len = in.readLong();
				receive(f, in, len);
				count[0] += len;
				count[1]++;
				return;
			}
			if (f.exists() && !f.isDirectory())
				throw new SynchronizationException(f + " is a file, " + link + " a directory");
			if (!f.exists() && !f.getFile().mkdirs())
				throw new IOException("Cannot create " + f);
			for (int n = in.readInt(); n > 0; n--)
				entries.add(new Object[] {in.readBoolean(), in.readUTF(), in.readUTF()});
		}
		for (Object[] e : entries) {
			String name = (String) e[2];
			if (name.indexOf('/') >= 0 || name.equals(".") || name.equals(".."))
				continue;
			SyxawFile c = f.getChildFile(name);
			if (c.getLink() == null)
				c.setLink(address + "/@" + e[1], Integer.valueOf(-1), null, null, true, true);
			if ((Boolean) e[0]) {
				if (!c.exists() && !c.mkdir())
					throw new IOException("Cannot create " + c);
				if (recursive)
					syncObject(c, recursive, count);
			} else if (Config.SYNC_DEPENDENT) {
				syncObject(c, recursive, count);
			}
		}
	}

	private static long fetchHttp(SyxawFile f, String url) throws IOException {
		URLConnection c = new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		if (c instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) c).getResponseCode();
			if (code >= 400)
				throw new SynchronizationException("HTTP " + code + " for " + url);
		}
		try (InputStream in = c.getInputStream()) {
			return receive(f, in, -1);
		}
	}

	/** Writes len bytes of in (all of it when len is -1) to a temporary file, then puts it in place. */
	private static long receive(SyxawFile f, InputStream in, long len) throws IOException {
		File target = f.getFile();
		File parent = target.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Cannot create " + parent);
		File tmp = new File(parent, "." + target.getName() + ".sync-tmp");
		long n;
		try (OutputStream out = new FileOutputStream(tmp)) {
			n = copy(in, out, len);
		} catch (IOException e) {
			tmp.delete();
			throw e;
		}
		synchronized (Syxaw.getLockManager()) {
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return n;
	}

	private static long copy(InputStream in, OutputStream out, long len) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		while (len < 0 || done < len) {
			int r = in.read(buf, 0, len < 0 ? buf.length : (int) Math.min(buf.length, len - done));
			if (r < 0) {
				if (len < 0)
					break;
				throw new EOFException("Object cut short after " + done + " of " + len + " bytes");
			}
			out.write(buf, 0, r);
			done += r;
		}
		return done;
	}
}
