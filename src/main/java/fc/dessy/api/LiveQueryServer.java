/*
 * Listens on a port and gives each accepted connection its own LiveQueryResponder thread, so
 * result-change notices reach each client asynchronously. createServer builds a plain listening
 * connection, and subclasses can override it to change how the server connection is made.
 */
package fc.dessy.api;

import fc.util.connection.ServerConnection;
import fc.util.connection.StandardServer;
import fc.util.log.Log;

import java.io.IOException;

/**
 * A creation site for LiveQuery Server Threads, used to get data back to the client asynchronously.
 */
public class LiveQueryServer implements Runnable {
	/**
	 * Not used within this class; the port always comes from the constructor.
	 */
	public final static int DEFAULT_PORT = 8890;
	protected ServerConnection ss = null;
	protected int port = -1;
	protected boolean isRunning = false;

	public LiveQueryServer(int port) {
		this.port = port;		
	}

	public void run() {
		isRunning = true;
		Log.log(getClass().getName() + " listening on port " + port, Log.INFO);
		try {
			createServer();
		} catch (IOException e) {
			e.printStackTrace();
			Log.fatal("[DessyApiRemote caught: " + e );
		}
		while (isRunning) {
			// accept blocks until a client connects. Each responder then runs independently, and
			// this loop goes straight back to waiting.
			new Thread(new LiveQueryResponder(ss.accept())).start();
		}
	}

	protected void createServer() throws IOException {
		ss = StandardServer.create(port);
	}

}
