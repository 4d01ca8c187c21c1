package fc.dessy.api;

import fc.util.connection.MessageConnection;
import fc.util.log.Log;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Waits for queries over a MessageConnection as strings and registers
 * them with DessyApi. Sends the query back when its results change.
 */

public class LiveQueryResponder implements Runnable, LiveQuerySupport {

	MessageConnection otherEnd;
	boolean isRunning = false;
	
	public LiveQueryResponder(MessageConnection other) {
		otherEnd = other;
		isRunning = true;
	}

	/**
	 * Each received message is one query. The loop ends on a null message or on any IOException.
	 */
	public void run() {
		String query = null;
		while (isRunning) {
			try {
				byte[] queryB = otherEnd.receiveMessage();
				if (queryB == null) {
							break;
				}
				// Decoded with the platform default charset.
				query = new String(queryB);
			} catch (IOException e) {
				if (e.getMessage() != null && e.getMessage().contains("Connection reset")) {
					break;
				}
				e.printStackTrace();
				break;
			}
			if (query == null) {
				break;
			}
			Log.info("call: \"" + query + "\"");

			addQuery(query);
		}
		for (String q : queries) {
			DessyApi.removeLiveQuery(q, this);
		}
		Log.info("[LQR] other end disconnected, clean exit.");
	}
	
	// maintain a list of queries; the index's threads read it while this one adds
	private CopyOnWriteArrayList<String> queries = new CopyOnWriteArrayList<String>();
	// maintain an interest from the registry of queries of interest
	private void addQuery(String query) {
		// Empty messages are ignored rather than registered.
		if (query == null || query.length() <= 0) { return; }
		queries.add(query);
		DessyApi.addLiveQuery( query, this );
	}

	// when a message is needed to be sent to a client

	public void queryResultsChanged(String query) {
		Log.debug("LQR: queryResultschanged(" + query + "): present? " + queries.contains(query));
		// Only queries registered through this connection are forwarded to it.
		if (!queries.contains(query)) { return; }
		try {
			Log.info("LQ Updated query: " + query);
			// Sends the query text itself, so the client has to run it again to get results.
			otherEnd.sendMessage(query);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The results array is dropped; only the query is sent.
	 */
	public void queryResultsChanged(String query, String[] results) {
		queryResultsChanged(query);
	}

}
