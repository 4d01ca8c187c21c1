package fc.util.dessy;

/**
 * Provides monitoring of connectivity
 * status via NetworkMonitor
 */
public interface SyncMonitor {
	/**
	 * Notify the monitor the sync has
	 * completed successfully.
	 * @param data The synchronized data for this client.
	 */
	void syncDone(String data);
	/**
	 * Notify the monitor the sync
	 * failed.
	 */
	void syncFailed(String error);
	/**
	 * Notify the monitor of file transfer-progress.
	 */
	void speedReport(long downloadedBytes, long downloadedMillis, long uploadedBytes, long uploadedMillis);
	/**
	 * Notify the monitor of state-change.
	 */
	void stateChanged(String state);
}
