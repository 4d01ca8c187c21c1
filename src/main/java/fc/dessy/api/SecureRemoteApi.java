package fc.dessy.api;

import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.connection.SecureServer;
import fc.util.log.Log;

import java.io.File;
import java.io.IOException;

public class SecureRemoteApi extends DessyApiRemote {
	public SecureRemoteApi(int port) {
		super(port);
	}
	
	/**
	 * Connection records live in ROOT_FOLDER/SYSTEM_FOLDER/dessy-connections, which is created if
	 * missing.
	 */
	protected void createServer() throws IOException {
		File database = ServerConfig.ROOT_FOLDER_FILE;
		if (database.exists() && database.isDirectory()) {
			database = new File(database, ServerConfig.SYSTEM_FOLDER);
			if (database.exists() && database.isDirectory()) {
				database = new File(database, "dessy-connections");
				if (!database.exists() && !database.mkdir()) {
					Log.log("Can't create connection db " + database, Log.ERROR);
					database = null;
				} else {
					ss = SecureServer.create(port, database);
				}
			}
		}
		// Reached when the root or its system folder is missing, or the directory can't be made; the
		// server is then created with a null database.
		if (ss == null) {
			ss = SecureServer.create(port, null);
		}

	}
}
