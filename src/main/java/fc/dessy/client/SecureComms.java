/*
 * Connects to the server over an encrypted message channel, replacing the parent's plain connect.
 * It opens a standard socket and wraps its streams in a SecureConnection. When the server root and
 * system folders both exist, that connection is given a "dessy-connections" folder beneath them.
 * Otherwise it is built without a folder.
 */
package fc.dessy.client;

import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.Util;
import fc.util.connection.Connection;
import fc.util.connection.SecureConnection;
import fc.util.connection.StandardConnection;
import fc.util.log.Log;

import java.io.File;
import java.io.IOException;

public class SecureComms extends DessyComms {

	public synchronized boolean connect() {
		int portInt = -1;
		if (!Util.isEmpty(port)) {
			portInt = Integer.parseInt(port);
		} else {
			// An empty or missing port falls back to 8889; a non-numeric port ends in the
			// NumberFormatException handler and returns false.
			portInt = 8889;
		}
		Log.info("Connecting to " + address + ":" + portInt);
		try {
			Connection rem = StandardConnection.open(address, portInt);
			if (rem != null) {
				File root = ServerConfig.ROOT_FOLDER_FILE;
				if (root.exists() && root.isDirectory()) {
					root = new File(root, ServerConfig.SYSTEM_FOLDER);
					if (root.exists() && root.isDirectory()) {
						root = new File(root, "dessy-connections");
						// A failed mkdir is only logged at FATAL; the SecureConnection is still
						// built with that folder.
						if (!root.exists() && !root.mkdir()) {
							Log.log("Can't create connection db " + root,
							        Log.FATAL);
						}
						remote = new SecureConnection(true, rem.getIs(), rem
						        .getOs(), root);
					}
				}
				// Reached when either folder is absent, so the connection is created without a
				// folder.
				if (remote == null) {
					remote = new SecureConnection(true, rem.getIs(), rem
					        .getOs());
				}
			}
			connected = true;
			return true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.error("Could not connect to " + address + ":" + portInt);
			e.printStackTrace();
		}
		connected = false;
		return false;
	}
}
