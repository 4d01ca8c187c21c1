/*
 * Stand-in for the Flickr REST server (www.flickr.com), which FlickrMetadataSource and
 * FlickrStoredObject reach through flickrapi. Clients point at it with -Dhttp.proxyHost and
 * -Dhttp.proxyPort. It serves the calls the code makes (flickr.auth.getFrob, flickr.auth.getToken,
 * the /services/auth/ page that grants a frob, flickr.photos.getNotInSet, flickr.photosets.getList,
 * flickr.photosets.getPhotos, flickr.photos.getInfo, flickr.photos.getExif) in the XML form
 * flickrapi parses, with only what flickrapi needs. Sign-in is plain: any frob is granted and
 * swapped for a token of the configured user; no signature, key or token is checked or kept. The
 * photos come from the *.txt files of a folder, one photo per file, named <id>.txt, with lines
 * "name: value": title, description, tags (separated by spaces), taken (yyyy-MM-dd HH:mm:ss), set
 * (a photoset title, repeatable) and exif (Label=value, repeatable).
 */
package flickr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class FlickrServer
{
	private final File dir;
	private final String nsid;
	private HttpServer server;

	public FlickrServer( File dir, String nsid)
	{
		this.dir = dir;
		this.nsid = nsid;
	}

	/** Usage: FlickrServer folder [port]; the user is the fc.dessy.flickr.userid property. */
	public static void main( String[] args) throws IOException
	{
		if( args.length < 1) {
			System.err.println( "usage: flickr.FlickrServer folder [port]");
			System.exit( 1);
		}
		FlickrServer s = new FlickrServer( new File( args[0]), System.getProperty( "fc.dessy.flickr.userid"));
		int port = s.start( args.length > 1 ? Integer.parseInt( args[1]) : 0);
		System.out.println( "Flickr stand-in on port " + port + " serving " + args[0]);
	}

	/** Starts serving on the port (0: any free one) and returns the port. */
	public int start( int port) throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( port), 0);
		server.createContext( "/services/rest/", this::rest);
		server.createContext( "/services/auth/", this::auth);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop( 0);
	}

	private static Map<String, String> params( HttpExchange ex) throws IOException
	{
		Map<String, String> p = new TreeMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		String body = new String( ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for( String part : ((q == null ? "" : q) + "&" + body).split( "&")) {
			int eq = part.indexOf( '=');
			if( eq > 0) {
				p.put( URLDecoder.decode( part.substring( 0, eq), StandardCharsets.UTF_8),
				       URLDecoder.decode( part.substring( eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static void reply( HttpExchange ex, int code, String type, String text) throws IOException
	{
		byte[] b = text.getBytes( StandardCharsets.UTF_8);
		ex.getResponseHeaders().set( "Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders( code, b.length);
		OutputStream o = ex.getResponseBody();
		o.write( b);
		o.close();
	}

	/** Flickr's error codes: 1 not found, 105 service unavailable, 112 method. */
	private static class Fail extends Exception
	{
		final int code;

		Fail( int code, String msg)
		{
			super( msg);
			this.code = code;
		}
	}

	/** The page a user visits to grant a frob; it grants any frob, in HTML. */
	private void auth( HttpExchange ex) throws IOException
	{
		reply( ex, 200, "text/html", "<html><body>Flickr stand-in: " + esc( nsid) + " granted " + esc( params( ex).get( "perms")) +
		                             " access. Return to the application.</body></html>\n");
	}

	private void rest( HttpExchange ex) throws IOException
	{
		String xml;
		try {
			xml = call( params( ex));
			xml = "<rsp stat=\"ok\">\n" + xml + "</rsp>\n";
		} catch( Fail f) {
			xml = "<rsp stat=\"fail\">\n\t<err code=\"" + f.code + "\" msg=\"" + esc( f.getMessage()) + "\" />\n</rsp>\n";
		}
		reply( ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + xml);
	}

	private String call( Map<String, String> p) throws Fail
	{
		String m = p.get( "method");
		if( "flickr.auth.getFrob".equals( m)) {
			return "<frob>" + UUID.randomUUID() + "</frob>\n";
		}
		if( "flickr.auth.getToken".equals( m)) {
			// The token always reports read permission, whatever perms the auth page was asked
			// for, unlike Flickr, which returns the perms the user actually granted.
			return "<auth>\n\t<token>" + UUID.randomUUID() + "</token>\n\t<perms>read</perms>\n\t<user nsid=\"" +
			       esc( nsid) + "\" username=\"" + esc( nsid) + "\" />\n</auth>\n";
		}
		Map<String, Photo> photos = photos();
		if( "flickr.photos.getNotInSet".equals( m)) {
			List<Photo> l = new ArrayList<Photo>();
			for( Photo ph : photos.values()) {
				if( ph.sets.isEmpty()) {
					l.add( ph);
				}
			}
			return page( "photos", "", "perpage", l, p, 100);
		}
		if( "flickr.photosets.getList".equals( m)) {
			// user_id is required here and a missing one fails with code 1, unlike Flickr's
			// photosets.getList, which falls back to the calling user when user_id is left out.
			if( !nsid.equals( p.get( "user_id"))) {
				throw new Fail( 1, "User not found");
			}
			Map<String, List<Photo>> sets = sets( photos);
			StringBuilder b = new StringBuilder( "<photosets>\n");
			for( Map.Entry<String, List<Photo>> e : sets.entrySet()) {
				b.append( "\t<photoset id=\"" + setId( e.getKey()) + "\" primary=\"" + esc( e.getValue().get( 0).id) +
				          "\" photos=\"" + e.getValue().size() + "\">\n\t\t<title>" + esc( e.getKey()) + "</title>\n\t</photoset>\n");
			}
			return b.append( "</photosets>\n").toString();
		}
		if( "flickr.photosets.getPhotos".equals( m)) {
			for( Map.Entry<String, List<Photo>> e : sets( photos).entrySet()) {
				if( setId( e.getKey()).equals( p.get( "photoset_id"))) {
					return page( "photoset", " id=\"" + setId( e.getKey()) + "\" primary=\"" + esc( e.getValue().get( 0).id) +
					                         "\" owner=\"" + esc( nsid) + "\" ownername=\"" + esc( nsid) + "\"",
					             "per_page", e.getValue(), p, 500);
				}
			}
			throw new Fail( 1, "Photoset not found");
		}
		if( "flickr.photos.getInfo".equals( m) || "flickr.photos.getExif".equals( m)) {
			Photo ph = photos.get( p.get( "photo_id"));
			if( ph == null) {
				throw new Fail( 1, "Photo not found");
			}
			return m.endsWith( "Info") ? ph.info( nsid) : ph.exif();
		}
		throw new Fail( 112, "Method \"" + m + "\" not found");
	}

	/** One page of a photo list; per_page defaults as on Flickr and is capped at 500. */
	private String page( String tag, String attrs, String perPageName, List<Photo> l, Map<String, String> p, int perPage) throws Fail
	{
		int pp;
		int pg;
		try {
			pp = p.containsKey( "per_page") ? Math.min( Integer.parseInt( p.get( "per_page")), 500) : perPage;
			pg = p.containsKey( "page") ? Integer.parseInt( p.get( "page")) : 1;
		} catch( NumberFormatException e) {
			throw new Fail( 1, "Bad page: " + e.getMessage());
		}
		pp = Math.max( pp, 1);
		pg = Math.max( pg, 1);
		StringBuilder b = new StringBuilder( "<" + tag + attrs + " page=\"" + pg + "\" pages=\"" + ((l.size() + pp - 1) / pp) +
		                                     "\" " + perPageName + "=\"" + pp + "\" total=\"" + l.size() + "\">\n");
		for( int i = (pg - 1) * pp; i < Math.min( l.size(), pg * pp); i++) {
			Photo ph = l.get( i);
			b.append( "\t<photo id=\"" + esc( ph.id) + "\" owner=\"" + esc( nsid) + "\" title=\"" + esc( ph.get( "title")) +
			          "\" />\n");
		}
		return b.append( "</" + tag + ">\n").toString();
	}

	private static String setId( String title)
	{
		// Flickr assigns set ids itself and keeps them when a set is renamed; here the id is
		// computed from the title's hash, so renaming a set in the files gives it a new id.
		return String.valueOf( 72157600000000000L + (title.hashCode() & 0x7fffffffL));
	}

	private static Map<String, List<Photo>> sets( Map<String, Photo> photos)
	{
		Map<String, List<Photo>> sets = new TreeMap<String, List<Photo>>();
		for( Photo ph : photos.values()) {
			for( String s : ph.sets) {
				sets.computeIfAbsent( s, k -> new ArrayList<Photo>()).add( ph);
			}
		}
		return sets;
	}

	/** Reads the folder on each call, so edited descriptions show at once. Ordered by id. */
	private Map<String, Photo> photos() throws Fail
	{
		Map<String, Photo> m = new TreeMap<String, Photo>();
		File[] fs = dir.listFiles( ( d, n) -> n.endsWith( ".txt"));
		if( fs == null) {
			throw new Fail( 105, "Service currently unavailable: no folder " + dir);
		}
		for( File f : fs) {
			try {
				Photo ph = new Photo( f.getName().substring( 0, f.getName().length() - 4));
				for( String l : Files.readAllLines( f.toPath(), StandardCharsets.UTF_8)) {
					int c = l.indexOf( ':');
					if( c > 0) {
						ph.add( l.substring( 0, c).trim(), l.substring( c + 1).trim());
					}
				}
				if( ph.get( "taken") == null) {
					ph.add( "taken", new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss").format( new Date( f.lastModified())));
				}
				m.put( ph.id, ph);
			} catch( IOException e) {
				throw new Fail( 105, "Service currently unavailable: " + e.getMessage());
			}
		}
		return m;
	}

	private static class Photo
	{
		final String id;
		final Map<String, String> fields = new HashMap<String, String>();
		final List<String> sets = new ArrayList<String>();
		final List<String> exif = new ArrayList<String>();

		Photo( String id)
		{
			this.id = id;
		}

		void add( String name, String value)
		{
			if( name.equals( "set")) {
				sets.add( value);
			} else if( name.equals( "exif")) {
				exif.add( value);
			} else {
				fields.put( name, value);
			}
		}

		String get( String name)
		{
			return fields.get( name);
		}

		String info( String nsid)
		{
			StringBuilder b = new StringBuilder( "<photo id=\"" + esc( id) + "\">\n");
			b.append( "\t<owner nsid=\"" + esc( nsid) + "\" username=\"" + esc( nsid) + "\" />\n");
			b.append( "\t<title>" + esc( get( "title")) + "</title>\n\t<description>" + esc( get( "description")) + "</description>\n");
			b.append( "\t<dates taken=\"" + esc( get( "taken")) + "\" />\n\t<tags>\n");
			String tags = get( "tags");
			for( String t : tags == null ? new String[0] : tags.trim().split( "\\s+")) {
				if( !t.isEmpty()) {
					b.append( "\t\t<tag id=\"" + esc( id + "-" + t) + "\" author=\"" + esc( nsid) + "\" raw=\"" + esc( t) + "\">" +
					          esc( t.toLowerCase().replaceAll( "[^\\p{L}\\p{N}]", "")) + "</tag>\n");
				}
			}
			b.append( "\t</tags>\n\t<urls>\n\t\t<url type=\"photopage\">http://www.flickr.com/photos/" + esc( nsid) + "/" +
			          esc( id) + "/</url>\n\t</urls>\n</photo>\n");
			return b.toString();
		}

		String exif()
		{
			StringBuilder b = new StringBuilder( "<photo id=\"" + esc( id) + "\">\n");
			for( String e : exif) {
				int eq = e.indexOf( '=');
				String label = eq < 0 ? e : e.substring( 0, eq).trim();
				String raw = eq < 0 ? "" : e.substring( eq + 1).trim();
				// Every entry is reported under tagspace EXIF with id 0, while Flickr names the
				// actual tagspace of each tag, such as IFD0 or ExifIFD.
				b.append( "\t<exif tagspace=\"EXIF\" tagspaceid=\"0\" tag=\"" + esc( label.replace( " ", "")) + "\" label=\"" +
				          esc( label) + "\">\n\t\t<raw>" + esc( raw) + "</raw>\n\t</exif>\n");
			}
			return b.append( "</photo>\n").toString();
		}
	}

	private static String esc( String s)
	{
		if( s == null) {
			return "";
		}
		return s.replace( "&", "&amp;").replace( "<", "&lt;").replace( ">", "&gt;").replace( "\"", "&quot;");
	}
}
