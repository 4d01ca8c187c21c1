package fc.dessy.api;

import fc.dessy.Translations;
import fc.dessy.indexing.RealKeywords;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.connection.MessageConnection;
import fc.util.connection.ServerConnection;
import fc.util.connection.StandardServer;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;
import fc.util.midp.ds.bloom.BloomFilter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

/**
 * The remote API: a plain command server (SecureRemoteApi makes it encrypted). Each client
 * connection gets a thread that reads one command per message, "cmd" or "cmd param", and sends
 * exactly one reply message back:
 * <ul>
 * <li>readdir PATH: the listing of the root-relative ("//...") real or virtual dir PATH, an
 * entry "&lt;t&gt;&lt;name&gt;\n&lt;uid&gt;\n" each, t 'd' for a directory and 'f' for a file; name is
 * the bare name of a child of a real dir, else "/" + the entry's root-relative path; uid is
 * UID.toBase64(). PATH becomes the context that bare names of readMetadata resolve against.</li>
 * <li>readMetadata FILE: "Metadata for file NAME\n" and then each property ("prop:") on a line
 * of its own followed by its words, one a line (RealKeywords).</li>
 * <li>getBloomFilter: the bytes of the index's Bloom filter (BloomFilter.write), or an empty
 * reply when the index keeps none.</li>
 * <li>tagFile PATH TAG: TAG (the last space-separated word) "prop:word", or a bare word for
 * "tag:", is added to PATH; "true" or "false".</li>
 * <li>getUid PATH: UID.toBase64() of PATH; getVirtuals: "virtuals: " and the property dirs;
 * getTimeStamp: "Timestamp: " and the index's last modification time; syncFiles PATH: syncs PATH
 * through its link, the sync's outcome.</li>
 * </ul>
 * An unknown command gets an "Error: ..." reply. An empty reply goes as a lone "\n", since a
 * message can't be empty.
 */
public class DessyApiRemote implements Runnable {

	protected ServerConnection ss = null;
	protected int port = -1;
	protected boolean isRunning = false;

	public DessyApiRemote(int port) {
		this.port = port;
	}

	public void run() {
		isRunning = true;
		Log.log(getClass().getName() + " listening on port " + port, Log.INFO);
		try {
			createServer();
		} catch (IOException e) {
			Log.fatal("[DessyApiRemote] cannot listen on " + port, e);
			return;
		}
		while (isRunning) {
			MessageConnection c = ss.accept();
			if (c != null) {
				new Thread(new Responder(c)).start();
			}
		}
	}

	/**
	 * Subclasses override this to change the kind of server created.
	 */
	protected void createServer() throws IOException {
		ss = StandardServer.create(port);
	}

	/** Serves the commands of one client connection until it closes. */
	static class Responder implements Runnable {

		private final MessageConnection conn;
		/** The last path listed, for bare names. */
		private String context = "//";

		Responder(MessageConnection conn) {
			this.conn = conn;
		}

		public void run() {
			while (true) {
				byte[] msg;
				try {
					msg = conn.receiveMessage();
				} catch (IOException e) {
					break;
				}
				if (msg == null) {
					break;
				}
				String line = new String(msg, StandardCharsets.UTF_8);
				byte[] reply;
				try {
					reply = execute(line);
				} catch (RuntimeException e) {
					Log.log("Command failed: " + line, Log.ERROR, e);
					reply = bytes("Error: " + e);
				}
				try {
					conn.sendMessage(reply.length == 0 ? new byte[] {'\n'} : reply);
				} catch (IOException e) {
					break;
				}
			}
			try {
				conn.close();
			} catch (IOException e) {
				// Already gone.
			}
		}

		byte[] execute(String line) {
			int space = line.indexOf(' ');
			String cmd = space < 0 ? line : line.substring(0, space);
			String param = space < 0 ? null : line.substring(space + 1);
			Log.debug("Remote command: " + line);
			if (cmd.equals(Translations.getBloomFilter)) {
				return bloomFilter();
			} else if (cmd.equals(Translations.getVirtuals)) {
				Set<String> dirs = IndexKeeper.getVirtualDirs();
				// An index without property dirs (TrackerDbusIndex) gives null.
				return bytes(Translations.virtuals + (dirs == null ? "" : String.join(" ", new TreeSet<String>(dirs))));
			} else if (cmd.equals(Translations.getTimeStamp)) {
				return bytes(Translations.timestamp + IndexKeeper.getLastTimestamp());
			} else if (param != null) {
				// Every other command takes a parameter.
				if (cmd.equals(Translations.readdir)) {
					context = DessyApi.rooted(param);
					return bytes(readdir(context));
				} else if (cmd.equals(Translations.readMetadata)) {
					return bytes(metadata(param));
				} else if (cmd.equals(Translations.tagFile)) {
					return bytes(Boolean.toString(tag(param)));
				} else if (cmd.equals(Translations.getUid)) {
					return bytes(Syxaw.getFile(DessyApi.rooted(param)).getUid().toBase64());
				} else if (cmd.equals(Translations.syncFiles)) {
					return bytes(sync(Syxaw.getFile(DessyApi.rooted(param))));
				}
			}
			return bytes("Error: unknown command or missing parameter: " + line);
		}

		static String readdir(String path) {
			SyxawFile dir = Syxaw.getFile(path);
			List<SyxawFile> list = DessyApi.readdirSyxaw(dir);
			if (list == null) {
				return "";
			}
			Path root = Syxaw.getFile("//").getFile().toPath();
			boolean real = dir.exists();
			StringBuffer b = new StringBuffer();
			for (SyxawFile f : list) {
				// A listed entry that is not on disk is a virtual dir.
				b.append(f.isDirectory() || !f.exists() ? 'd' : 'f');
				if (real && dir.equals(f.getParentFile())) {
					b.append(f.getName());
				} else {
					b.append('/').append(root.relativize(f.getFile().toPath()));
				}
				b.append('\n').append(f.getUid().toBase64()).append('\n');
			}
			return b.toString();
		}

		/**
		 * file is "//a/b", or as RemoteLocation.getName gives it: "/a/b" (root-relative) or "/x"
		 * (a bare name of the context, or else of the root).
		 */
		String metadata(String file) {
			SyxawFile f = null;
			if (!file.startsWith("//") && file.lastIndexOf('/') <= 0) {
				f = Syxaw.getFile(context + (context.endsWith("/") ? "" : "/") + DessyApi.rooted(file).substring(2));
			}
			if (f == null || !f.exists()) {
				f = Syxaw.getFile(DessyApi.rooted(file));
			}
			if (!f.exists()) {
				return "";
			}
			return "Metadata for file " + f.getName() + "\n"
				+ new RealKeywords(false, f.getUid().toBase64()).toStrings();
		}

		/** "PATH TAG": the tag is after the last space, so PATH may hold spaces. */
		static boolean tag(String param) {
			int space = param.lastIndexOf(' ');
			if (space <= 0 || space == param.length() - 1) {
				return false;
			}
			SyxawFile f = Syxaw.getFile(DessyApi.rooted(param.substring(0, space)));
			String tag = param.substring(space + 1);
			if (!f.exists()) {
				return false;
			}
			String dir, kw;
			// As DessyGuiAdapter.tagFiles: "author:smith" goes into "author:", a bare word into "tag:".
			if (tag.indexOf(':') > 0) {
				int col = tag.indexOf(':') + 1;
				dir = tag.substring(0, col);
				kw = tag.substring(col);
			} else {
				dir = "tag:";
				kw = tag;
			}
			if (kw.length() == 0) {
				return false;
			}
			DessyApi.tag(f, dir, kw);
			return true;
		}

		static byte[] bloomFilter() {
			BloomFilter bf = IndexKeeper.getBloomFilter();
			if (bf == null) {
				return new byte[0];
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				bf.write(new DataOutputStream(bytes));
			} catch (IOException e) {
				throw new IllegalStateException("Cannot write the Bloom filter", e);
			}
			return bytes.toByteArray();
		}

		/** Waits for the sync, which runs on DessyApi's sync thread. */
		static String sync(SyxawFile f) {
			final String[] outcome = new String[1];
			final CountDownLatch done = new CountDownLatch(1);
			DessyApi.syncFiles(f, new SyncMonitor() {
				public void syncDone(String data) {
					outcome[0] = data;
					done.countDown();
				}

				public void syncFailed(String error) {
					outcome[0] = "Error: " + error;
					done.countDown();
				}

				public void speedReport(long db, long dm, long ub, long um) {
				}

				public void stateChanged(String state) {
				}
			});
			try {
				done.await();
			} catch (InterruptedException e) {
				return "Error: interrupted";
			}
			return outcome[0];
		}

		static byte[] bytes(String s) {
			return s.getBytes(StandardCharsets.UTF_8);
		}
	}
}
