package fc.dessy.mds;

import fc.syxaw.fs.UID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A search result kept in memory. getInputStream yields the description text, not the page at the
 * address.
 */
public class GoogleStoredObject
	implements StoredObject
{
	private String address;
	private String name;
	private String description;

	public GoogleStoredObject (String address, String name, String desc) {
		this.address = address;
		this.name = name;
		this.description = desc;
	}

	@Override
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream (description.getBytes());
	}

	/**
	 * Fetches the page itself. Returns null on a status other than 200 or on an IO error.
	 */
	public InputStream getRealInputStream ()
	{
		URL u;
		HttpURLConnection c;

		try {
			u = new URL(address);
			c = (HttpURLConnection) u.openConnection();
			int res = c.getResponseCode();

			if (res != HttpURLConnection.HTTP_OK) {
				return null;
			}
			
			return c.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	} 

	@Override
	public long getLastModified()
	{
		// No timestamp, length, type or UID is known for a search result, so these return 0 or
		// null.
		return 0;
	}

	@Override
	public long getLength()
	{
		return 0;
	}

	@Override
	public String getMimeType()
	{
		return null;
	}

	public String getDescription ()
	{
		return description;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public UID getUid()
	{
		return null;
	}

}
