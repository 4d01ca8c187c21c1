package fc.syxaw.api;

/**
 * Stand-in for the file layer's object metadata (fc.syxaw.api.Metadata).
 */
public interface Metadata {

	/** Length in bytes. */
	public long getLength();

	/** Modification time in ms since the epoch. */
	public long getModTime();
}
