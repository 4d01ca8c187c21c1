package fc.dessy.client;

import fc.dessy.Translations;
import fc.util.Pair;
import fc.util.Util;
import fc.util.connection.MessageConnection;
import fc.util.connection.StandardConnection;
import fc.util.log.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Client of the remote API (DessyApiRemote) over a plain connection; SecureComms encrypts it.
 * One message per command, one reply per command (see DessyApiRemote for the commands).
 */
public class DessyComms {

	protected String address = null;
	protected String port = null;
	protected boolean connected = false;
	protected MessageConnection remote = null;
	/** The path of the last readdir. */
	protected String context = "//";

	/**
	 * An empty port falls back to 8889.
	 */
	public boolean connect() {
		String portText = Util.isEmpty(port) ? "8889" : port;
		Log.info(Translations.connecting + address + ":" + portText);
		try {
			remote = StandardConnection.open(address, Integer.parseInt(portText));
			connected = true;
			return true;
		} catch (NumberFormatException e) {
			Log.error("Bad port " + portText);
		} catch (IOException e) {
			Log.error("Could not connect to " + address + ":" + portText);
		}
		connected = false;
		return false;
	}

	public void disconnect() {
		if (remote != null) {
			try {
				remote.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
		remote = null;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Sends one command; a failure is logged.
	 */
	public void send(String command) {
		if (remote == null) {
			Log.error("Not connected, can't send " + command);
			return;
		}
		try {
			if (Log.isEnabled(Log.DEBUG))
				Log.debug(Translations.sending + command);
			remote.sendMessage(command.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.error("Could not send " + command, e);
		}
	}

	/**
	 * The next reply as text ("" for the empty reply, a lone "\n" on the wire); null when the
	 * connection closed.
	 */
	public String receive() throws IOException {
		byte[] b = receiveBytes();
		if (b == null) {
			return null;
		}
		String s = new String(b, StandardCharsets.UTF_8);
		return s.equals("\n") ? "" : s;
	}

	/**
	 * The next reply as it came.
	 */
	public byte[] receiveBytes() throws IOException {
		if (remote == null) {
			throw new IOException("Not connected to " + address);
		}
		return remote.receiveMessage();
	}

	/**
	 * Lists path ("//", "//a/b", "//any:/word"): the number of entries and the listing, or null
	 * if no reply came. The path becomes the context.
	 */
	public synchronized Pair<Integer, String> readdir(String path) {
		context = path;
		send(Translations.readdir + " " + path);
		String list;
		try {
			list = receive();
		} catch (IOException e) {
			Log.error("No listing of " + path + ": " + e);
			return null;
		}
		if (list == null) {
			return null;
		}
		// Two lines an entry, the last newline optional.
		int lines = 0;
		for (int i = 0; i < list.length(); i++) {
			if (list.charAt(i) == '\n' || i == list.length() - 1) {
				lines++;
			}
		}
		return new Pair<Integer, String>((lines + 1) / 2, list);
	}

	/**
	 * Adds tag ("prop:word", or a word for "tag:") to file ("//a/b") on the server.
	 */
	public synchronized boolean tagFile(String file, String tag) {
		send(Translations.tagFile + " " + file + " " + tag);
		try {
			String reply = receive();
			return reply != null && reply.trim().equals("true");
		} catch (IOException e) {
			Log.error("No reply to tagging " + file + ": " + e);
			return false;
		}
	}

	/**
	 * The sync link of a root-relative path of the server: address/path ("//" gives address/).
	 */
	public String getLink(String path) {
		int i = 0;
		while (i < path.length() && path.charAt(i) == '/') {
			i++;
		}
		return address + "/" + path.substring(i);
	}

	/**
	 * The sync link of the server's object with this UID (Base64): address/@uid.
	 */
	public String augmentUid(String uid) {
		return address + "/@" + uid;
	}

	public String getContext() {
		return context;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
