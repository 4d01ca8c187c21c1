package fc.dessy.client;

import fc.dessy.api.LiveQuerySupport;
import fc.util.connection.MessageConnection;
import fc.util.connection.StandardConnection;
import fc.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds a second connection on port + 1. A daemon thread receives the names of queries whose
 * results changed and notifies every listener registered for that exact query string.
 */
public class LiveQueryClient implements Runnable {

	protected MessageConnection remote;
	protected String address = null;
	protected String port = null;
	protected boolean connected = false;
	public static final int LIVE_QUERIES_MAX = 1000;

	/**
	 * Connects to the server. Returns true if the connection attempt was
	 * successful.
	 * @return true on success
	 */
	public synchronized boolean connect() {
		if (connectImpl()) {
			// Daemon, so this thread does not keep the JVM alive after the main loop ends.
			Thread t = new Thread(this);
			t.setDaemon(true);
			t.start();
			return true;
		}
		return false;
	}

	private synchronized boolean connectImpl() {
		// Port "8889" connects to 8890.
		int p = Integer.parseInt(port);
		// Second port is one higher than main port.
		p++;
		Log.info("LQ Connecting to " + address + ":" + p);
		try {
			remote = StandardConnection.open(address, p);
			connected = true;
			return true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.error("LQ Could not connect to " + address + ":" + p);
			e.printStackTrace();
		}
		connected = false;
		return false;
	}

	/**
	 * Sends a query. The given query will be forwared to the server that will
	 * store the query and send all matching query replies for each update in
	 * the file server.
	 * @param toSend the directory query
	 */
	public synchronized void registerQuery(String toSend) {
		if (remote != null) {
			try {
				if (Log.isEnabled(Log.DEBUG))
					Log.debug("Sending: " + toSend);
				remote.sendMessage(toSend);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method will wait for the server to send a reply message stating the
	 * directory query that has new results to be fetched.
	 */
	public void receiveMessage() {
		byte[] b = null;
		try {
			b = remote.receiveMessage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed receive, or none at the end of the stream, means the connection is gone (the
		// server sends no empty notice): run() stops.
		if (b == null) {
			connected = false;
			return;
		}
		String changedQuery = new String(b);

		// Notices for queries with no listener are dropped.
		ArrayList<LiveQuerySupport> clients = queryClients.get(changedQuery);
		if (clients == null) clients = new ArrayList<LiveQuerySupport>();
		for (LiveQuerySupport c : clients) {
			c.queryResultsChanged(changedQuery);
		}
	}

	private int LIVE_QUERIES = 0;
	private ArrayList<String> queries = new ArrayList<String>();
	private Map<String, ArrayList<LiveQuerySupport>> queryClients = new HashMap<String, ArrayList<LiveQuerySupport>>();

	/**
	 * Adds a new live query. The client may also be added.
	 */
	public void addLiveQuery(String q, LiveQuerySupport c) {
		// At the cap, this removes the first listener of whichever entry HashMap iteration returns
		// first, which is an arbitrary order.
		if (LIVE_QUERIES >= LIVE_QUERIES_MAX) {
			Iterator<Map.Entry<String, ArrayList<LiveQuerySupport>>> it = queryClients
			        .entrySet().iterator();
			it.next().getValue().remove(0);
		}

		ArrayList<LiveQuerySupport> clients = queryClients.get(q);
		boolean oldQuery = true;
		if (clients == null) {
			oldQuery = false;
			clients = new ArrayList<LiveQuerySupport>();
		}
		// The server is contacted only when the query or this listener is new, so repeating the
		// same pair sends nothing.
		if (!clients.contains(c)) {
			oldQuery = false;
			clients.add(c);
		}
		queryClients.put(q, clients);
		if (!oldQuery) {
			registerQuery(q);
		}
	}

	/**
	 * Disconnects from the server.
	 */
	public synchronized void disconnect() {
		if (remote != null) {
			try {
				remote.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		connected = false;
	}

	/**
	 * Sets the server address of this client.
	 * @param address the server address
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Gets the server address of this client.
	 * @return the server address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Sets the port of this client.
	 * @param port the port address
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * Gets the port of this client.
	 * @return the port number
	 */
	public String getPort() {
		return port;
	}

	/**
	 * Returns true if this client is connected to the server.
	 * @return true if connected
	 */
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void run() {
		// Stops once disconnect() or a lost connection clears connected.
		while (connected) {
			receiveMessage();
		}
	}
}
