/*
 * Callback through which live-query holders learn that a query's results changed.
 */
package fc.dessy.api;

public interface LiveQuerySupport {

	public abstract void queryResultsChanged(String query);
	public abstract void queryResultsChanged(String query, String[] names);

}
