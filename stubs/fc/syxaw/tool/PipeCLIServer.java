package fc.syxaw.tool;

import fc.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Stand-in for the file layer's pipe command line server (fc.syxaw.tool.PipeCLIServer): runs
 * SyxawCommandProcessor commands read from a stream (the daemon's stdin) on its own thread.
 */
public class PipeCLIServer {

	public PipeCLIServer() {
	}

	public void start(final InputStream in, final PrintStream out) {
		new Thread("CLI pipe") {
			public void run() {
				try {
					SyxawCommandProcessor.getInstance().serve(in, out);
				} catch (IOException e) {
					Log.log("CLI pipe failed", Log.ERROR, e);
				}
			}
		}.start();
	}
}
