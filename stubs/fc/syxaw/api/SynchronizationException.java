package fc.syxaw.api;

/**
 * Stand-in for the file layer's sync failure (fc.syxaw.api.SynchronizationException): the linked
 * object could not be had (no link, bad link, refused by the other side, HTTP error).
 */
public class SynchronizationException extends java.io.IOException {

	public SynchronizationException(String message) {
		super(message);
	}
}
