package fc.dessy.client;

import fc.dessy.DessyConfig;
import fc.dessy.DessyMain;
import fc.dessy.Translations;
import fc.dessy.client.location.InternetLocation;
import fc.dessy.client.location.LocalLocation;
import fc.dessy.client.location.RemoteLocation;
import fc.dessy.client.location.SearchLocation;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.bytedb.ByteDb;
import fc.util.bytedb.SdbmByteDb;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client side of a Dessy process (the GUI, TabbedBrowser, the experiments): it starts the
 * local instance in this process and keeps the search locations, one tab each: "Local", the
 * Google tab and one per connected endpoint.
 */
public class DessyClientFunctions {

	/** Id of the local tab, -1 until initialize has made it. */
	public static int TAB_LOCAL = -1;

	/** The tabs by "Local", Translations.gTitle and the endpoint ("host" or "host:port"). */
	public static Map<String, SearchLocation> tabsByEndpoint = new ConcurrentHashMap<String, SearchLocation>();

	/** The same tabs by id, 0..size()-1 in the order they were made. */
	public static Map<Integer, SearchLocation> tabsById = new ConcurrentHashMap<Integer, SearchLocation>();

	/** The endpoints connected to before, and the last one. */
	public static ConnectionDb cdb;

	/** Hears of initialization, connections, searches and syncs of every tab. */
	private static SyncMonitor monitor;

	/** The last endpoint connected to. */
	private static SearchLocation remote;

	private final String name;

	public DessyClientFunctions(DessyGuiAdapter adapter) {
		this("DessyGui", adapter);
	}

	public DessyClientFunctions(String name, SyncMonitor monitor) {
		this.name = name;
		DessyClientFunctions.monitor = monitor;
	}

	/**
	 * Starts the local instance as the daemon does (DessyMain, with the system properties of this
	 * process), makes the Local and Google tabs and reports Translations.DINIT to the monitor.
	 */
	public void initialize() {
		Log.info("Starting Dessy for " + name);
		try {
			DessyMain.main(new String[0]);
		} catch (FileNotFoundException e) {
			Log.error("Dessy could not start: " + e.getMessage());
			monitor.syncFailed(e.getMessage());
			return;
		}
		cdb = new ConnectionDb(new File(new File(new File(ServerConfig.ROOT_FOLDER_FILE,
				ServerConfig.SYSTEM_FOLDER), Translations.ConnectionDatabase), "endpoints"));

		LocalLocation local = new LocalLocation();
		local.setListener(monitor);
		TAB_LOCAL = addTab(LocalLocation.title, local);
		InternetLocation google = new InternetLocation();
		google.setListener(monitor);
		addTab(Translations.gTitle, google);

		monitor.syncDone(Translations.DINIT);
	}

	/** Puts the location under its key, in the place of the tab it replaces if there is one. */
	private static synchronized int addTab(String key, SearchLocation location) {
		SearchLocation old = tabsByEndpoint.put(key, location);
		for (Map.Entry<Integer, SearchLocation> e : tabsById.entrySet()) {
			if (e.getValue() == old) {
				tabsById.put(e.getKey(), location);
				return e.getKey().intValue();
			}
		}
		int id = tabsById.size();
		tabsById.put(id, location);
		return id;
	}

	/**
	 * Connects to the endpoint url, "host" or "host:port" (null: the last one connected to), over
	 * the remote API as fc.dessy.remote says (plain for "true" and "plain", else secure). On
	 * success the endpoint has a tab under url, listing its root, and is the last connected.
	 */
	public static synchronized boolean newConnection(String url) {
		if (url == null && cdb != null) {
			url = cdb.getLastConnected();
		}
		if (url == null) {
			Log.error("No endpoint to connect to");
			return false;
		}
		DessyComms comms = "true".equals(DessyConfig.REMOTE) || "plain".equals(DessyConfig.REMOTE) ?
				new DessyComms() : new SecureComms();
		int colon = url.lastIndexOf(':');
		if (colon > 0) {
			comms.setAddress(url.substring(0, colon));
			comms.setPort(url.substring(colon + 1));
		} else {
			comms.setAddress(url);
		}
		RemoteLocation location = new RemoteLocation(comms, monitor);
		// In its tab before connecting, so the root listing that connect reads is shown.
		SearchLocation old = tabsByEndpoint.get(url);
		addTab(url, location);
		if (!location.connect()) {
			if (old != null) {
				addTab(url, old);
			} else {
				tabsByEndpoint.remove(url);
				tabsById.values().remove(location);
			}
			return false;
		}
		if (old != null) {
			old.disconnect();
		}
		remote = location;
		if (cdb != null) {
			cdb.setLastConnected(url);
		}
		return true;
	}

	public void doLocalSearch(String search, ArrayList<String> qWords) {
		SearchLocation local = getLocalBrowser();
		if (local != null) {
			local.dessySearch(search, qWords);
		}
	}

	/** Searches the tab of endpoint; its listener hears "searchdone" with the results. */
	public void doRemoteSearch(String endpoint, String search, ArrayList<String> qWords) {
		SearchLocation location = getRemoteBrowser(endpoint);
		if (location != null) {
			location.dessySearch(search, qWords);
		}
	}

	public void doGoogleSearch(String search) {
		SearchLocation google = getGoogleBrowser();
		if (google != null) {
			google.dessySearch(search);
		}
	}

	public static SearchLocation getLocalBrowser() {
		return tabsById.get(TAB_LOCAL);
	}

	public static SearchLocation getGoogleBrowser() {
		return tabsByEndpoint.get(Translations.gTitle);
	}

	/** The endpoint connected to last, or null. */
	public static SearchLocation getRemoteBrowser() {
		return remote;
	}

	public static SearchLocation getRemoteBrowser(String endpoint) {
		return endpoint == null ? null : tabsByEndpoint.get(endpoint);
	}

	/**
	 * Gives f, if it has no link, the link to the same path at the endpoint connected to last, so
	 * that a sync of f brings that file.
	 */
	public static void setLink(SyxawFile f) {
		if (f == null || f.getLink() != null || !(remote instanceof RemoteLocation) || !remote.isConnected()) {
			return;
		}
		String path = f.toString();
		if (!path.startsWith(ServerConfig.ROOT_FOLDER)) {
			return;
		}
		path = path.substring(ServerConfig.ROOT_FOLDER.length());
		while (path.startsWith(File.separator)) {
			path = path.substring(1);
		}
		String link = ((RemoteLocation) remote).getLink("//" + path.replace(File.separatorChar, '/'));
		boolean exists = f.exists();
		f.setLink(link, new Integer(-1), Boolean.valueOf(exists), Boolean.valueOf(exists), true, true);
		Log.debug("Linked " + f + " to " + link);
	}

	public static void setLinks(List<SyxawFile> files) {
		for (SyxawFile f : files) {
			setLink(f);
		}
	}

	/**
	 * The endpoints connected to, in an SdbmByteDb below the root's system folder. An endpoint is
	 * kept as its ADDRESS and PORT under a prefix: lastconnected, or connectionHistory_n for the
	 * n-th saved endpoint (from 0).
	 */
	public static class ConnectionDb {

		private final ByteDb db;

		ConnectionDb(File dir) {
			db = new SdbmByteDb(dir, false);
		}

		/** The saved endpoints, in the order they were saved. */
		public synchronized String[] getEndpoints() {
			List<String> l = new ArrayList<String>();
			for (String e; (e = get(Translations.connectionHistory + l.size())) != null; ) {
				l.add(e);
			}
			return l.toArray(new String[l.size()]);
		}

		/** Adds endpoint to the saved ones, unless it is there already. */
		public synchronized void saveEndpoint(String endpoint) {
			String[] saved = getEndpoints();
			for (String e : saved) {
				if (e.equals(endpoint)) {
					return;
				}
			}
			put(Translations.connectionHistory + saved.length, endpoint);
		}

		synchronized String getLastConnected() {
			return get(Translations.lastConnected);
		}

		synchronized void setLastConnected(String endpoint) {
			put(Translations.lastConnected, endpoint);
		}

		private String get(String prefix) {
			byte[] address = db.lookup(prefix + Translations.address_id);
			if (address == null) {
				return null;
			}
			byte[] port = db.lookup(prefix + Translations.port_id);
			return new String(address) + (port == null ? "" : ":" + new String(port));
		}

		private void put(String prefix, String endpoint) {
			int colon = endpoint.lastIndexOf(':');
			db.update(prefix + Translations.address_id, (colon > 0 ? endpoint.substring(0, colon) : endpoint).getBytes());
			if (colon > 0) {
				db.update(prefix + Translations.port_id, endpoint.substring(colon + 1).getBytes());
			} else {
				db.delete(prefix + Translations.port_id);
			}
		}
	}
}
