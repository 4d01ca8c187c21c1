package fc.syxaw.tool;

import fc.syxaw.fs.Config;
import fc.util.log.Log;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the file layer's tcp command line server (fc.syxaw.tool.SocketCLIServer): runs
 * SyxawCommandProcessor commands, a line each, for clients on loopback port Config.CLI_PORT
 * (syxaw.cliport, default 8892).
 */
public class SocketCLIServer {

	private static final SocketCLIServer INSTANCE = new SocketCLIServer();

	private boolean started;

	public static SocketCLIServer getInstance() {
		return INSTANCE;
	}

	/** Listens on its own thread; a second call does nothing. */
	public synchronized void start() {
		if (started)
			return;
		started = true;
		try {
			listen(new ServerSocket(Config.CLI_PORT, 50, InetAddress.getLoopbackAddress()));
		} catch (IOException e) {
			Log.log("CLI server cannot listen on port " + Config.CLI_PORT, Log.ERROR, e);
		}
	}

	/** Accepts connections on ss on a new thread, each served on a thread of its own. */
	static void listen(final ServerSocket ss) {
		Log.log("CLI server listening on port " + ss.getLocalPort(), Log.INFO);
		new Thread("CLI server") {
			public void run() {
				while (true) {
					final Socket s;
					try {
						s = ss.accept();
					} catch (IOException e) {
						Log.log("CLI server stopped", Log.ERROR, e);
						return;
					}
					Thread t = new Thread("CLI connection") {
						public void run() {
							try (Socket sock = s) {
								SyxawCommandProcessor.getInstance().serve(sock.getInputStream(),
										new PrintStream(sock.getOutputStream(), true, "UTF-8"));
							} catch (IOException e) {
								Log.log("CLI connection failed: " + e, Log.WARNING);
							}
						}
					};
					t.setDaemon(true);
					t.start();
				}
			}
		}.start();
	}
}
