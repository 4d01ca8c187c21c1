/*
 * Stand-in for Google web search (www.google.com/search) and for the web pages its results point
 * at, which GoogleAPI, GoogleStoredObject and the file layer's web-gateway sync reach at their
 * http:// addresses; a JVM started with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT sends them
 * here. The pages are the files of a folder: FOLDER/HOST/PATH is http://HOST/PATH (a path ending in
 * '/' is its index.html). /search?q=WORDS on any host not in the folder answers with a results page
 * in the form GoogleAPI parses: the pages holding every word (any case, whole words; "ext:X" keeps
 * the pages whose name ends in .X), the most occurrences of the words first, at most 10, each with
 * its title (an HTML page's <title>, else its file name) and the text around the first word as its
 * description. Text is read from HTML (without tags), PDF (pdfbox) and any other file as UTF-8.
 */
package google;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class GoogleServer
{
	private static final int RESULTS = 10;
	private static final Pattern TITLE = Pattern.compile( "(?is)<title>(.*?)</title>");

	private final Path dir;
	private HttpServer server;

	public GoogleServer( File dir)
	{
		this.dir = dir.toPath().toAbsolutePath().normalize();
	}

	/** Usage: GoogleServer folder [port] */
	public static void main( String[] args) throws IOException
	{
		if( args.length < 1) {
			System.err.println( "usage: google.GoogleServer folder [port]");
			System.exit( 1);
		}
		GoogleServer s = new GoogleServer( new File( args[0]));
		int port = s.start( args.length > 1 ? Integer.parseInt( args[1]) : 0);
		System.out.println( "Google stand-in on port " + port + " serving " + args[0]);
	}

	/** Starts serving on the port (0: any free one) and returns the port. */
	public int start( int port) throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( port), 0);
		server.createContext( "/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop( 0);
	}

	private void handle( HttpExchange ex) throws IOException
	{
		try {
			// a proxy request names the host in its URI, a direct one in its Host header
			String host = ex.getRequestURI().getHost();
			if( host == null) {
				host = String.valueOf( ex.getRequestHeaders().getFirst( "Host")).replaceFirst( ":\\d*$", "");
			}
			String path = ex.getRequestURI().getPath();
			Path site = dir.resolve( host).normalize();
			if( site.startsWith( dir) && !site.equals( dir) && Files.isDirectory( site)) {
				Path p = site.resolve( path.replaceFirst( "^/+", "") + (path.endsWith( "/") ? "index.html" : "")).normalize();
				if( p.startsWith( site) && Files.isRegularFile( p)) {
					reply( ex, 200, Files.probeContentType( p), Files.readAllBytes( p));
				} else {
					reply( ex, 404, "text/plain", ("Not found: " + path).getBytes( StandardCharsets.UTF_8));
				}
			} else if( path.equals( "/search")) {
				String q = "";
				for( String part : String.valueOf( ex.getRequestURI().getRawQuery()).split( "&")) {
					if( part.startsWith( "q=")) {
						q = URLDecoder.decode( part.substring( 2), StandardCharsets.UTF_8);
					}
				}
				reply( ex, 200, "text/html", results( q).getBytes( StandardCharsets.UTF_8));
			} else {
				reply( ex, 404, "text/plain", ("Not found: " + path).getBytes( StandardCharsets.UTF_8));
			}
		} catch( RuntimeException e) {
			reply( ex, 500, "text/plain", String.valueOf( e).getBytes( StandardCharsets.UTF_8));
		}
	}

	private static void reply( HttpExchange ex, int code, String type, byte[] b) throws IOException
	{
		ex.getResponseHeaders().set( "Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders( code, b.length);
		OutputStream o = ex.getResponseBody();
		o.write( b);
		o.close();
	}

	/** The results page of query q. */
	String results( String q) throws IOException
	{
		List<String> words = new ArrayList<String>();
		String ext = null;
		for( String w : q.trim().split( "\\s+")) {
			if( w.toLowerCase( Locale.ROOT).startsWith( "ext:")) {
				ext = "." + w.substring( 4).toLowerCase( Locale.ROOT);
			} else {
				for( String t : words( w)) {
					words.add( t);
				}
			}
		}
		List<Object[]> hits = new ArrayList<Object[]>();
		List<Path> pages;
		try( Stream<Path> s = Files.walk( dir)) {
			pages = s.filter( Files::isRegularFile).sorted().collect( Collectors.toList());
		}
		for( Path p : pages) {
			String name = p.getFileName().toString();
			if( dir.relativize( p).getNameCount() < 2 || (ext != null && !name.toLowerCase( Locale.ROOT).endsWith( ext))) {
				continue;
			}
			String raw = name.toLowerCase( Locale.ROOT).endsWith( ".pdf") ? null
				: new String( Files.readAllBytes( p), StandardCharsets.UTF_8);
			String text = raw == null ? pdfText( p) : raw.replaceAll( "(?s)<[^>]*>", " ");
			List<String> tokens = words( text);
			int count = 0;
			boolean all = true;
			for( String w : words) {
				int n = 0;
				for( String t : tokens) {
					if( t.equals( w)) {
						n++;
					}
				}
				all &= n > 0;
				count += n;
			}
			if( all && (count > 0 || ext != null)) {
				Matcher m = raw == null ? null : TITLE.matcher( raw);
				String title = m != null && m.find() ? m.group( 1).trim() : name;
				hits.add( new Object[] {count, url( dir.relativize( p)), clean( title), clean( around( text, words))});
			}
		}
		hits.sort( (a, b) -> (Integer) b[0] - (Integer) a[0]);
		StringBuilder page = new StringBuilder( "<html><head><title>" + clean( q) + " - Google Search</title></head><body>\n");
		for( Object[] h : hits.subList( 0, Math.min( RESULTS, hits.size()))) {
			page.append( "<li class=\"g\"><h3 class=\"r\"><a href=\"" + h[1] + "\" class=\"l\">" + h[2] +
			             "</a></h3><div class=\"s\">" + h[3] + "<br><cite>" + h[1] + "</cite></div></li>\n");
		}
		return page.append( "</body></html>\n").toString();
	}

	private static List<String> words( String text)
	{
		List<String> l = new ArrayList<String>();
		for( String t : text.toLowerCase( Locale.ROOT).split( "[^\\p{L}\\p{N}]+")) {
			if( t.length() > 0) {
				l.add( t);
			}
		}
		return l;
	}

	private static String pdfText( Path p) throws IOException
	{
		try( PDDocument d = PDDocument.load( p.toFile())) {
			return new PDFTextStripper().getText( d);
		}
	}

	/** http://HOST/PATH of the page at FOLDER/HOST/PATH. */
	private static String url( Path rel)
	{
		StringBuilder path = new StringBuilder();
		for( int i = 1; i < rel.getNameCount(); i++) {
			path.append( '/').append( rel.getName( i));
		}
		try {
			return new URI( "http", rel.getName( 0).toString(), path.toString(), null).toASCIIString();
		} catch( URISyntaxException e) {
			throw new IllegalArgumentException( e);
		}
	}

	/** About 150 characters of text, from a little before the first query word. */
	private static String around( String text, List<String> words)
	{
		text = text.replaceAll( "\\s+", " ").trim();
		int at = 0;
		if( !words.isEmpty()) {
			Matcher m = Pattern.compile( "(?iu)(?<![\\p{L}\\p{N}])" + Pattern.quote( words.get( 0)) + "(?![\\p{L}\\p{N}])").matcher( text);
			at = m.find() ? Math.max( 0, m.start() - 40) : 0;
		}
		return text.substring( at, Math.min( text.length(), at + 150));
	}

	/** Text with no markup in it, as a result page holds it. */
	private static String clean( String s)
	{
		return s.replaceAll( "[<>\"]", " ").replaceAll( "\\s+", " ").trim();
	}
}
