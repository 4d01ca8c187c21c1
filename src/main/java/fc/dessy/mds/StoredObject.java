package fc.dessy.mds;

import fc.syxaw.fs.UID;

import java.io.InputStream;

/**
 * Represents one object from a metadata source
 */

public interface StoredObject
{
	/**
	 * Get the name of the object
	 *
	 * @return String the name of the object
	 */

	public String getName();

	/**
	 * Get the length of the object
	 *
	 * @return long the length of the object
	 */

	public long getLength();

	/**
	 * Get the mimetype of the object
	 *
	 * @return String the mimetype of the object
	 */

	public String getMimeType();

	/**
	 * Get an InputStream of the data of the object
	 *
	 * @return InputStream an inputstream to object's data
	 */

	public InputStream getInputStream();

	/**
	 * Get the UID of the object
	 *
	 * @return UID the uid of the object
	 */

	public UID getUid();

	/**
	 * When was this object last modified?
	 * 
	 * @return long last modification time
	 */

	public long getLastModified();
}
