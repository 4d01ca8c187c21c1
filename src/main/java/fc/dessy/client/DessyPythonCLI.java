/*
 * Runs a line-based command front end that reads commands from standard input, forwards each to
 * the server and prints `command;parameter;reply` (or `command;reply` when there is no parameter)
 * to standard output. A `readdir` parameter is first rewritten by queryStem into a query path and
 * registered as a live query with a LiveQueryClient. The LiveQueryClient's own thread later calls
 * queryResultsChanged, which re-sends that readdir on the same shared comms connection. It prints
 * a `Results changed` line only when the reply differs from the one cached for that command. Both
 * threads lock on comms around each send/receive pair, and both caches are keyed by the exact
 * command text sent.
 */
package fc.dessy.client;

import fc.dessy.DessyConfig;
import fc.dessy.api.LiveQuerySupport;
import fc.dessy.api.VirtualDir;
import fc.dessy.lang.TextLib;
import fc.org.apache.oro.util.CacheLRU;
import fc.syxaw.util.Util;
import fc.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

public class DessyPythonCLI implements Runnable, LiveQuerySupport {

	/**
	 * Static and shared by every instance; each send and its receive must happen inside a lock on
	 * this object.
	 */
	static DessyComms comms = null;
	private LiveQueryClient c = null;

	private Scanner reader = null;
	private boolean isRunning = false;
	private static final int MAX_QUERIES = 1000;
	
	public DessyPythonCLI(String[] args) {
		// A REMOTE value of "true" or "plain" selects plain DessyComms; any other value selects
		// SecureComms. args[0] is the address and args[1] the port, so fewer than two arguments
		// throws ArrayIndexOutOfBoundsException.
		comms = DessyConfig.REMOTE.equals("true") || DessyConfig.REMOTE.equals("plain") ? new DessyComms() : new SecureComms();
		comms.setAddress(args[0]);
		comms.setPort(args[1]);
		c = new LiveQueryClient();
		// The live query client gets the same address and port, and its connectImpl connects one
		// port higher.
		c.setAddress(args[0]);
		c.setPort(args[1]);
	}

	public void run() {
		isRunning = true;
		reader = new Scanner(System.in);
		// The main connection and the live query connection are opened before the loop; their
		// success results are not checked.
		comms.connect();
		c.connect();
		
		// The loop ends only when readLine returns null at end of input; an IOException is printed
		// and the next line is read.
		while (isRunning) {
			try {
				processCommand(readLine());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String readLine() {
		if (reader.hasNextLine()) {
			return reader.nextLine();
		} 
		return null;
	}
	
	private void processCommand(String command) throws IOException {
		if (command == null) {
			isRunning = false;
			return;
		}
		// Only a space after the first character splits the line, so a line starting with a space
		// is taken whole as cmd with no param. Example: "readdir /a b" gives cmd "readdir" and
		// param "/a b".
		int space = command.indexOf(' ');
		String cmd = null;
		String param = null;
		if (space > 0) {
			cmd = command.substring(0, space);
			param = command.substring(space+1);
		} else {
			cmd = command;
		}
		
		String reply = null;
		// A readdir with no parameter is sent as typed and is not registered as a live query.
		if (param != null && cmd.equals("readdir")) {
			String q = queryStem(param);
			c.addLiveQuery(q, this);
			// The rewritten command matches the key queryResultsChanged builds as "readdir " +
			// query, so later notifications find this entry in both caches.
			command = cmd + " " + q;
		}
		
		// The live query thread sends on the same connection: each command and its reply go together.
		synchronized (comms) {
			comms.send(command);
			reply = comms.receive();
		}

		// Keeps the user's original parameter under the sent command, so a change notification can
		// echo the query as it was typed.
		if (param != null) origCache.put(command, param);
		cache.put(command, reply);
		
		if (param != null) {
			printReply(cmd + ";" + param + ";" + reply);
		} else {
			printReply(cmd + ";" + reply);
		}
	}
	/**
	 * Both caches hold at most MAX_QUERIES entries and drop the least recently used.
	 */
	private CacheLRU cache = new CacheLRU(MAX_QUERIES);
	private CacheLRU origCache = new CacheLRU(MAX_QUERIES);
	
	/**
	 * For one word, say "ext:mp3", colon is 4, so prop is "ext:" and val is "mp3". The segment
	 * becomes "ext:/mp3" when prop is not stemmable and val is kept as is. A plain word w becomes
	 * "any:/" + its cleaned form.
	 */
	private String queryStem(String search) {
		//	Strip leading separators
		while (search.startsWith(File.separator) || search.startsWith("/")) {
			search = search.substring(1);
		}
		ArrayList<String> qWords = new ArrayList<String>();
		StringBuffer googleBuf = new StringBuffer();
		StringBuffer dessyBuf = new StringBuffer();
		if (search.length() > 0) {
			for (int i = 0; i < search.length(); i++) {
				// All remaining separators are removed, so path segments run together before
				// lower-casing and word splitting.
				if (!(search.charAt(i) == File.separatorChar || search.charAt(i) == '/')) {
					dessyBuf.append(search.charAt(i));
				}
			}
			search = dessyBuf.toString().toLowerCase();
			dessyBuf = new StringBuffer();
			// 	Add searchwords from splitted directory names
			String[] words = StringUtil.splitWords(search);

			for (int i = 0; i < words.length; i++) {
				if (i > 0) {
					googleBuf.append(" ");
					dessyBuf.append('/');
				}

				// colon is the index just past the first ':', so a value below 1 means the word
				// has no colon.
				int colon = words[i].indexOf(':') + 1;
				if (colon < 1) {
					googleBuf.append(words[i]);
					String w = TextLib.cleanup(words[i], true, false);
					// A word that cleanup maps to null adds nothing to the query path.
					if (w != null) {
						dessyBuf.append("any:/" + w);
						qWords.add(w);
					}
				} else {
					String prop = words[i].substring(0, colon);
					String val = words[i].substring(colon);
					if (prop.equals("ext:")) {
						googleBuf.append(words[i]);
					} else {
						googleBuf.append(val);
					}
					if (!Util.isEmpty(val)) {
						String w = val;
						if (VirtualDir.stemmable(prop)) {
							w = TextLib.cleanup(val, true, false);
						}
						if (w != null) {
							qWords.add(w);
							dessyBuf.append(prop + '/' + w);
						}
					} else {
						qWords.add(prop);
						dessyBuf.append(prop + '/');
					}
				}
			}
		}

		// An empty or separator-only search yields just "//".
		return "//" + dessyBuf.toString();
	}
	/**
	 * Synchronized so that output lines from the input loop and from the live query thread are
	 * never mixed.
	 */
	private synchronized void printReply(String received) {
		System.out.println(received);
	}

	public static void main(String[] args) {
		DessyPythonCLI c = new DessyPythonCLI(args);
		c.run();
	}

	@Override
	public void queryResultsChanged(String query) {
		// Rebuilds the same key processCommand used when it cached the readdir.
		String command = "readdir " + query;
		String reply = (String)cache.get(command);
		String origQuery = (String)origCache.get(command);
		String reply2 = null;
		synchronized (comms) {
			comms.send(command);
			try {
				reply2 = comms.receive();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		// A notification prints only if there is no cached reply or the new reply differs from it.
		// The cache is updated first, so the next notification compares against this reply.
		if (reply != null) {
			if (reply2.equals(reply)) return;
		}
		cache.put(command, reply2);

		// If the command has been evicted from origCache, origQuery is null and prints as "null".
		printReply("Results changed;" + origQuery + ";" + reply2);
	}

	/**
	 * This overload does nothing here.
	 */
	@Override
	public void queryResultsChanged(String query, String[] results) {
		
	}

}
