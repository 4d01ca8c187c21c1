/*
 * Wraps one listed Flickr photo as a StoredObject. The constructor swaps the listed photo for its
 * full record, fetched through the owning source's PhotosInterface. getInputStream builds a text
 * summary of id, description, EXIF and tags once and keeps the bytes. getUid backs the photo with
 * an empty placeholder file under ROOT_FOLDER/.flickr, named from the photo's title.
 */
package fc.dessy.mds;

import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.photos.Exif;
import com.aetrion.flickr.photos.Photo;
import com.aetrion.flickr.tags.Tag;

import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;

import org.xml.sax.SAXException;

public class FlickrStoredObject
	implements StoredObject
{

	/**
	 * The owning source; its getPi and maybeAuth are used for every later Flickr call this object
	 * makes.
	 */
	private FlickrMetadataSource msd = null;
	private Photo p = null;
	private String secret = null;
	/**
	 * Summary bytes, filled on the first getInputStream call and reused after that.
	 */
	private byte[] info = null;
	private Date lastMod = null;
	private String fname = null;

	public FlickrStoredObject( FlickrMetadataSource msd,
	                           Photo ph,
	                           String secret)
	{
		// Retrieve photo information from a metadata source + ph
		this.msd = msd;
		// A failed lookup is only logged, so p stays the listed photo: its id and title.
		p = ph;
		try {
			// The secret passed in goes with the info request and is kept for the later EXIF
			// request.
			p = msd.getPi().getInfo( ph.getId(),
			                         secret);
		} catch (IOException e)
		{
			Log.log( "Could not get metadata for photo " + ph.getId(),
			         Log.ERROR,
			         e);
		} catch (SAXException e)
		{
			Log.log( "Could not get metadata for photo " + ph.getId(),
			         Log.ERROR,
			         e);
		} catch (FlickrException e)
		{
			Log.log( "Could not get metadata for photo " + ph.getId(),
			         Log.ERROR,
			         e);
		}
		this.secret = secret;
	}

	private String getInfo()
	{
		// Builds text of the form "id: 42\ntext: desc\nexif: L1=v1,L2=v2\ntag: a, b", with one
		// section per line.
		StringBuffer info = new StringBuffer( "id: " + p.getId() + "\ntext: " +
		                                      p.getDescription());
		Iterator<Exif> exi = null;
		try {
			// The "exif:" header is appended only after the EXIF list arrives, so a failed request
			// leaves the section out entirely.
			exi = msd.getPi().getExif( p.getId(),
			                           secret).iterator();
			info.append( "\nexif: ");
			while( exi.hasNext()) {
				Exif xif = exi.next();
				info.append( xif.getLabel() + "=");
				String c = xif.getClean();
				if( c != null) {
					// Line breaks are stripped so that each EXIF value stays on the single "exif:"
					// line.
					info.append( c.replaceAll( "\n",
					                           "").replaceAll( "\r",
					                                           ""));
				} else {
					info.append( xif.getRaw().replaceAll( "\n",
					                                      "").replaceAll( "\r",
					                                                      ""));
				}
				if( exi.hasNext()) {
					info.append( ",");
				}
			}
		} catch (IOException e)
		{
			Log.log( "Could not get EXIF data from photo " + p.getId(),
			         Log.ERROR,
			         e);
		} catch (SAXException e)
		{
			Log.log( "Could not get EXIF data from photo " + p.getId(),
			         Log.ERROR,
			         e);
		} catch (FlickrException e)
		{
			Log.log( "Could not get EXIF data from photo " + p.getId(),
			         Log.ERROR,
			         e);
		}
		// With no tag list there is no "tag:" line; an empty list still gives an empty "tag: "
		// line.
		if( p.getTags() != null) {
			info.append( "\ntag: ");
			Iterator<Tag> tagit = p.getTags().iterator();
			while( tagit.hasNext()) {
				info.append( tagit.next().getRaw());
				if( tagit.hasNext()) {
					info.append( ", ");
				}
			}
		}
		return info.toString();
	}

	@Override
	public InputStream getInputStream()
	{
		// Puts the stored token back on the request context before any EXIF request. If no token
		// is stored, this first runs the interactive authorization.
		msd.maybeAuth();
		if( info == null) {
			// getBytes uses the platform default charset.
			info = getInfo().getBytes();
		}
		return new ByteArrayInputStream( info);
	}

	@Override
	public long getLastModified()
	{
		if( lastMod == null) {
			// Uses the taken date, and 0 when Flickr gives none.
			lastMod = p.getDateTaken();
		}
		return lastMod == null ? 0 : lastMod.getTime();
	}

	@Override
	public long getLength()
	{
		// A fixed length that does not depend on the size of the summary.
		return 1024;
	}

	@Override
	public String getMimeType()
	{
		return "image/flickr";
	}

	@Override
	public String getName()
	{
		if( fname == null) {
			fname = p.getTitle();
		}
		return fname;
	}

	@Override
	public UID getUid()
	{
		// If the directory cannot be created, this is only logged and the code goes on to the
		// child lookup.
		SyxawFile dir = Syxaw.getFile( ServerConfig.ROOT_FOLDER + "/" +
		                             ".flickr");
		if( !dir.exists()) {
			if( !dir.mkdir()) {
				Log.log( "Could not create flickr placeholder file root!",
				         Log.INFO);
			}
		}
		String childName = toChildName( getName());
		SyxawFile f = dir.getChildFile( childName);
		// An existing file is reused, so photos whose titles map to the same child name share one
		// file and one UID.
		if( !f.exists()) {
			try {
				if( !f.createNewFile()) {
					Log.log( "Could not create file " + f + "!",
					         Log.ERROR);
				}
			} catch( IOException e) {
				Log.log( "Failed creating file " + dir.getChildFile( childName),
				         Log.ERROR);
			}
		}
		return f.getUid();
	}

	/**
	 * Turns a title into a single path component. For example "a/b\c" becomes "a_b_c", "." becomes
	 * "_" and ".." becomes "__". A null title gives null.
	 */
	private static String toChildName( String title)
	{
		if( title == null) {
			return null;
		}
		String n = title.replace( '/', '_').replace( '\\', '_');
		if( n.equals( ".") || n.equals( "..")) {
			n = n.replace( '.', '_');
		}
		return n;
	}

}
