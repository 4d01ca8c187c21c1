/*
 * Sums download and upload bytes and milliseconds in static totals and pushes those totals to
 * registered SyncMonitor listeners. speedReport adds to one direction and, when the notifyRate
 * interval has passed, calls notifyMonitors while still holding the class lock that addMonitor
 * also uses.
 */
package fc.util.dessy;

import java.util.ArrayList;

/**
 * Class to hold general information about the network
 * synchronization process.
 *
 */
public class NetworkMonitor {
	private static long downloadedBytes, downloadedMillis, uploadedBytes, uploadedMillis;
	/**
	 * Throttles notifications: if lastNotify is 5000, a report at 5800 notifies nobody and a
	 * report at 6001 notifies all monitors.
	 */
	private static long notifyRate = 1000; // one second
	private static long lastNotify = 0;
	private static ArrayList<SyncMonitor> monitors = new ArrayList<SyncMonitor>();
	

	static {
		downloadedBytes = 0;
		downloadedMillis = 0;
		uploadedBytes = 0;
		uploadedMillis = 0;
	}

	/**
	 * Register a monitor to receive speed reports.
	 */
	public synchronized static void addMonitor(SyncMonitor m) {
		// A monitor equal to one already registered is ignored, so it is not called twice per
		// notification.
		if (monitors.contains(m))  return;
		monitors.add(m);
	}

	/**
	 * Report on-wire data transmission speed.
	 */
	public synchronized static void speedReport(boolean download, long bytes, long ms) {
		if (download) {
			downloadedBytes += bytes;
			downloadedMillis += ms;
		} else {
			uploadedBytes += bytes;
			uploadedMillis += ms;
		}
		if (System.currentTimeMillis() > lastNotify + notifyRate) notifyMonitors();
	}

	/**
	 * @return the network statistics: d.bytes,d.ms,u.bytes,u.ms
	 */
	public static long[] getStats() {
		long[] stats = new long[4];
		stats[0] = downloadedBytes;
		stats[1] = downloadedMillis;
		stats[2] = uploadedBytes;
		stats[3] = uploadedMillis;
		return stats;
	}


	private static void notifyMonitors() {
		if (monitors.size() == 0) return;
		for (int i=0; i<monitors.size(); i++) {
			monitors.get(i).speedReport(downloadedBytes, downloadedMillis, uploadedBytes, uploadedMillis);
		}
		lastNotify = System.currentTimeMillis();
	}
}
