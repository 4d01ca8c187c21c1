/*
 * Receives a text message whenever indexing or crawling reports completion.
 */
package fc.dessy.indexing;

public interface Notifiable {
	public void notifyOfCompletion (String msg);
}
