package fc.syxaw.tool;

import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Stand-in for the file layer's command processor (fc.syxaw.tool.SyxawCommandProcessor), run by
 * the CLI servers and by NFS command files. One command per line, output to the stream:
 *   help                  the commands
 *   ls [path]             "d name" / "f name length" per entry of a directory (root if none)
 *   uid path              the UID (Base64) and its number
 *   link path [link]      sets the link when one is given; prints the link or "no link"
 *   sync path             syncs the file or directory from its link
 * A path is root-relative ("a/b", "/a/b" or "//a/b") or absolute under the root.
 */
public class SyxawCommandProcessor {

	private static final SyxawCommandProcessor INSTANCE = new SyxawCommandProcessor();

	public static SyxawCommandProcessor getInstance() {
		return INSTANCE;
	}

	public void exec(String line, OutputStream os) {
		PrintStream out;
		try {
			out = os instanceof PrintStream ? (PrintStream) os : new PrintStream(os, false, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		String[] w = line.trim().split("\\s+", 3);
		String arg = line.trim().substring(w[0].length()).trim();
		SyxawFile f = file(w[0].equals("link") && w.length > 1 ? w[1] : arg);
		if (w[0].equals("help")) {
			out.println("Commands: ls [path], uid path, link path [link], sync path, help");
		} else if (w[0].equals("ls")) {
			String[] names = f.list();
			if (names == null) {
				out.println("Not a directory: " + f);
			} else {
				Arrays.sort(names);
				for (String n : names) {
					SyxawFile c = f.getChildFile(n);
					out.println(c.isDirectory() ? "d " + n : "f " + n + " " + c.getFile().length());
				}
			}
		} else if (w[0].equals("uid")) {
			UID u = f.getUid();
			out.println(u.toBase64() + " " + u.getNumber());
		} else if (w[0].equals("link")) {
			if (w.length > 2)
				f.setLink(w[2], Integer.valueOf(-1), null, null, true, true);
			String l = f.getLink();
			out.println(l == null ? "no link" : l);
		} else if (w[0].equals("sync")) {
			try {
				f.sync();
				out.println("Synced " + f);
			} catch (IOException e) {
				out.println("Sync of " + f + " failed: " + e.getMessage());
			}
		} else if (w[0].length() > 0) {
			out.println("Unknown command: " + w[0]);
		}
		out.flush();
	}

	/** Runs the lines of in as commands until the input ends or a line says "quit". */
	public void serve(InputStream in, PrintStream out) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line; (line = r.readLine()) != null && !line.trim().equals("quit");) {
			exec(line, out);
		}
	}

	private static SyxawFile file(String p) {
		if (p.startsWith("//") || p.equals(ServerConfig.ROOT_FOLDER) ||
				p.startsWith(ServerConfig.ROOT_FOLDER + "/"))
			return Syxaw.getFile(p);
		while (p.startsWith("/"))
			p = p.substring(1);
		return Syxaw.getFile("//" + p);
	}
}
