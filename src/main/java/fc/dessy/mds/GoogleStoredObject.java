package fc.dessy.mds;

import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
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
		return new ByteArrayInputStream (description == null ? new byte[0] : description.getBytes());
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
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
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
		// No timestamp or length is known for a search result, so these return 0.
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
		// the description, which getInputStream yields
		return "text/plain";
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

	/**
	 * Each result is backed by an empty placeholder file named after its address under
	 * ROOT_FOLDER/.google, whose UID the index keeps the description under.
	 */
	@Override
	public UID getUid()
	{
		File dir = new File(ServerConfig.ROOT_FOLDER, ".google");
		dir.mkdir();
		SyxawFile f = Syxaw.getFile(new File(dir, address.replaceAll("[^A-Za-z0-9.-]", "_")).getPath());
		try {
			f.createNewFile();
		} catch (IOException e) {
			Log.log("Could not create placeholder " + f, Log.ERROR, e);
		}
		return f.getUid();
	}

}
