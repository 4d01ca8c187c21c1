package fc.syxaw.tool;

import fc.syxaw.storage.hfsbase.Toolkit;
import fc.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Stand-in for the file layer's rendezvous command line server (fc.syxaw.tool.RendezvousCLI):
 * like the tcp one, on a free loopback port, whose number it writes to the rendezvous file
 * &lt;root&gt;/.syxaw/cli-port for local clients to find.
 */
public class RendezvousCLI {

	private static final RendezvousCLI INSTANCE = new RendezvousCLI();

	private boolean started;

	public static RendezvousCLI getInstance() {
		return INSTANCE;
	}

	public synchronized void start() {
		if (started)
			return;
		started = true;
		try {
			ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Toolkit.SYSTEM_FOLDER_FILE.mkdirs();
			Files.write(new File(Toolkit.SYSTEM_FOLDER_FILE, "cli-port").toPath(),
					(ss.getLocalPort() + "\n").getBytes("UTF-8"));
			SocketCLIServer.listen(ss);
		} catch (IOException e) {
			Log.log("Rendezvous CLI cannot start", Log.ERROR, e);
		}
	}
}
