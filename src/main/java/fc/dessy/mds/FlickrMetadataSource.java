package fc.dessy.mds;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.Permission;
import com.aetrion.flickr.photos.Photo;
import com.aetrion.flickr.photos.PhotosInterface;
import com.aetrion.flickr.photosets.Photoset;
import com.aetrion.flickr.photosets.PhotosetsInterface;
import com.aetrion.flickr.util.AuthStore;
import com.aetrion.flickr.util.FileAuthStore;

import fc.dessy.api.IndexKeeper;
import fc.syxaw.storage.hfsbase.Toolkit;
import fc.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.xml.sax.SAXException;

/**
 * Walks one Flickr user's photos for indexing: the photos of each photoset first, then photos that
 * belong to no set. It needs the secret, apikey and userid system properties.
 */
public class FlickrMetadataSource
	implements MetadataSource
{

	private static String restHost = "www.flickr.com";

	private Flickr f;
	private String frob = "";
	private String secret = null;
	private String apiKey = null;
	private String nsid = null;

	private AuthStore authStore = null;

	private PhotosInterface pi = null;
	private PhotosetsInterface psi = null;
	private RequestContext rc = null;

	private Iterator<Photoset> sets = null;
	private Iterator<Photo> notSet = null;
	private Iterator<Photo> currentSet = null;

	public FlickrMetadataSource()
	{
		// Read required properties
		secret = System.getProperty( "fc.dessy.flickr.secret");
		apiKey = System.getProperty( "fc.dessy.flickr.apikey");
		nsid = System.getProperty( "fc.dessy.flickr.userid");

		// If any of the three properties is missing, f is never built. hasNext checks f to turn
		// the whole source off.
		if( apiKey == null
		    || secret == null
		    || nsid == null) {
			return;
		}
		// Create auth store
		try {
			File fi = new File( Toolkit.SYSTEM_FOLDER_FILE,
			                    "flickr-auth");
			// A failed mkdir is only logged, and the FileAuthStore is still attempted on that
			// path.
			if( !fi.exists() && !fi.mkdir()) {
				Log.log( "Could not create auth store for Flickr Metadata Source in \"" + fi.getAbsolutePath() + "\"!",
				         Log.FATAL);
			}
			authStore = new FileAuthStore( fi);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// Set up the Flickr client
		f = new Flickr( apiKey);
		// flickrapi 1.1 signs with the secret held by Flickr, not with the one in the RequestContext.
		f.setSharedSecret( secret);
		// Flickr needs this for some reason
		f.getTransport().setHost( restHost);
		Flickr.debugStream = false;

		// Maybe authorize
		maybeAuth();
	}

	/**
	 * Indexes objects one at a time until hasNext reports false.
	 */
	public void crawl()
	{
		while( hasNext()) {
			IndexKeeper.indexObject( next());
		}

	}

	/**
	 * Both lists are fetched lazily, and again on any later call while either is still null. If
	 * the fetch fails, the method returns false instead of throwing.
	 */
	public boolean hasNext()
	{
		if( f == null) {
			Log.log( "Not indexing Flickr. Please set the secret and apikey system properties.",
			         Log.INFO);
			return false;
		}
		maybeAuth();

		// Get lists of photos
		if( sets == null || notSet == null) {
			try {
				// Only the first page, of at most 50 photos that are in no set, is requested.
				notSet = pi.getNotInSet( 50, 1).iterator();
				sets = psi.getList( nsid).getPhotosets().iterator();
			} catch( IOException e) {
				Log.log( "Could not get photo lists.",
				         Log.ERROR,
				         e);
			} catch( FlickrException e) {
				Log.log( "Could not get photo lists.",
				         Log.ERROR,
				         e);
			} catch( SAXException e) {
				Log.log( "Could not get photo lists.",
				         Log.ERROR,
				         e);
			}
		}
		if( sets == null || notSet == null) {
			return false;
		}

		// Takes the next photoset whenever the current one is used up.
		while( currentSet == null || !currentSet.hasNext()) {
			if( !sets.hasNext()) {
				// at least we have some photos
				// Photos outside any set are offered only after every photoset has been taken from
				// sets.
				return notSet.hasNext();
			}
				Photoset ps = sets.next();
				currentSet = null;
				try {
					// 0, 0 leave per_page and page out: the first page, of up to 500 photos.
					currentSet = psi.getPhotos( ps.getId(), 0, 0).iterator();
				} catch( IOException e) {
					Log.log( "Could not get photo list for id " + ps.getId(),
					         Log.ERROR,
					         e);
				} catch( SAXException e) {
					Log.log( "Could not get photo list for id " + ps.getId(),
					         Log.ERROR,
					         e);
				} catch( FlickrException e) {
					Log.log( "Could not get photo list for id " + ps.getId(),
					         Log.ERROR,
					         e);
				}
		}
		return true;
	}

	/**
	 * Runs before each list fetch and from each stored object. It uses the token stored for nsid
	 * when there is one, and otherwise authorizes interactively. It also refreshes pi and psi.
	 */
	public void maybeAuth()
	{
		rc = RequestContext.getRequestContext();
		rc.setSharedSecret( secret);
		// Without an auth store, requests carry only the shared secret and no token.
		if( authStore != null) {
			Auth auth = authStore.retrieve( nsid);
			if( auth == null) {
				authorize();
			} else {
				rc.setAuth( auth);
			}
		}

		// Get photo interface
		pi = f.getPhotosInterface();
		psi = f.getPhotosetsInterface();
	}

	/**
	 * Interactive and blocking. It gets a frob, prints a READ-permission URL, waits for the user
	 * and swaps the frob for a token. The token is stored so later runs can skip this step. If any
	 * of these fails, it stops there with no token set or stored, and the next maybeAuth asks again.
	 */
	private void authorize()
	{
		// authorize
		try {
			frob = f.getAuthInterface().getFrob();
		} catch (IOException e)
		{
			e.printStackTrace();
			return;
		} catch (SAXException e)
		{
			e.printStackTrace();
			return;
		} catch (FlickrException e)
		{
			e.printStackTrace();
			return;
		}

		// Get the URL and ask the user to visit it:
		URL authUrl = null;
		try {
			authUrl = f.getAuthInterface().buildAuthenticationUrl( Permission.READ,
			                                                       frob);
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
			return;
		}
		System.out.println( "Please visit: " + authUrl.toExternalForm() +
		                    " then, hit enter.");
		try {
			// Waits until at least one byte arrives on standard input. On a line-buffered console,
			// that happens when Enter is pressed.
			System.in.read();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		Auth token = null;
		try {
			token = f.getAuthInterface().getToken( frob);
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (SAXException e)
		{
			e.printStackTrace();
		} catch (FlickrException e)
		{
			e.printStackTrace();
		}
		if( token == null) {
			return;
		}
		rc.setAuth( token);
		try {
			authStore.store( token);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		System.out.println( "Thanks.  You probably will not have to do this every time. Indexing metadata...");
	}

	/**
	 * The current set is drained before the photos in no set. Returns null when both are exhausted
	 * or were never loaded.
	 */
	public StoredObject next()
	{
		if( currentSet != null && currentSet.hasNext()) {
			return new FlickrStoredObject( this,
			                               currentSet.next(),
			                               secret);
		} else if( notSet != null && notSet.hasNext()) {
			return new FlickrStoredObject( this,
			                               notSet.next(),
			                               secret);
		}
		return null;
	}

	/**
	 * Stored objects fetch info and EXIF through this. Each maybeAuth call replaces it.
	 */
	public PhotosInterface getPi()
	{
		return pi;
	}

}
