package fc.dessy.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aetrion.flickr.photos.Photo;

import fc.dessy.DessyMain;
import fc.dessy.api.DessyApi;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;

import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import flickr.FlickrServer;

/**
 * The daemon crawls a user's photos from the Flickr stand-in (reached as www.flickr.com through
 * http.proxyHost/Port), after the first run's authorization prompt, and lists the photos'
 * placeholders under .flickr in virtual dirs.
 */
public class FlickrMetadataSourceTest {
	static File root;
	static File log;
	static FlickrServer flickr;
	/**
	 * Write end of the pipe set as System.in; a newline written here answers the prompt to hit
	 * enter.
	 */
	static PipedOutputStream keyboard;
	/**
	 * Port of the local server, also put back into http.proxyPort after a test changes it.
	 */
	static int port;

	@BeforeClass
	public static void crawl() throws Exception {
		File tmp = Files.createTempDirectory("flickr-test").toFile();
		root = new File(tmp, "root");
		File photos = new File(tmp, "photos");
		// Both folders must be newly made.
		assertTrue(root.mkdir() && photos.mkdir());
		log = new File(tmp, "log.txt");
		// A plain file in the root, so the crawl also covers a local file.
		Files.write(new File(root, "hike.txt").toPath(), "a mountain hike".getBytes());
		// Photo 1 is in one set and has two exif entries, photo 2 is in another set, and photo 3
		// is in no set.
		write(photos, "1", "title: Lake at dusk\ndescription: A calm lake under the evening sky\n"
				+ "tags: Sunset lake\nset: Holidays\nexif: Make=Canon\nexif: Model=Canon EOS 350D\n");
		write(photos, "2", "title: Old town\ndescription: Narrow streets\ntags: city\nset: Towns\n");
		write(photos, "3", "title: Beach\ndescription: Sand and sea\ntags: sunset beach\nexif: Flash=Fired\n");
		flickr = new FlickrServer(photos, "12@N00");
		// start(0) returns the port it bound, which becomes the proxy port.
		port = flickr.start(0);

		System.setProperty("syxaw.rootfolder", root.getAbsolutePath());
		System.setProperty("fc.log.file", log.getPath());
		System.setProperty("fc.dessy.remote", "none");
		System.setProperty("syxaw.syncd", "false");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		System.setProperty("fc.dessy.flickr.apikey", "key1");
		System.setProperty("fc.dessy.flickr.secret", "secret1");
		System.setProperty("fc.dessy.flickr.userid", "12@N00");
		keyboard = new PipedOutputStream();
		// System.in is replaced before the daemon starts, so its prompt reads from the pipe.
		System.setIn(new PipedInputStream(keyboard));

		// The first run asks the user to visit the authorization page, then to hit enter.
		Thread daemon = new Thread(() -> {
			try {
				DessyMain.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		daemon.start();
		Pattern visit = Pattern.compile("Please visit: (\\S+) then, hit enter");
		Matcher m = null;
		// Reads the log up to 300 times, 100 ms apart, until the prompt line appears.
		for (int i = 0; i < 300 && (m == null || !m.find()); i++) {
			Thread.sleep(100);
			m = visit.matcher(log.exists() ? new String(Files.readAllBytes(log.toPath())) : "");
		}
		// Fetches the printed authorization page through the proxy and checks that it reports read
		// access granted.
		try (InputStream page = new URL(m.group(1)).openStream()) {
			assertTrue(new String(page.readAllBytes()).contains("granted read"));
		}
		keyboard.write('\n');
		keyboard.flush();
		// The daemon's main must return within 60 seconds once the prompt is answered.
		daemon.join(60000);
		assertFalse(daemon.isAlive());
	}

	@AfterClass
	public static void stop() {
		flickr.stop();
	}

	static void write(File dir, String id, String text) throws Exception {
		Files.write(new File(dir, id + ".txt").toPath(), text.getBytes("UTF-8"));
	}

	static Set<String> names(String path) {
		Set<String> n = new HashSet<String>();
		for (SyxawFile f : DessyApi.readdirSyxaw(Syxaw.getFile(path))) {
			n.add(f.getName());
		}
		return n;
	}

	/**
	 * Polls until the listing equals the expected names exactly, then asserts, so a mismatch
	 * reports the path and both sets.
	 */
	static void waitFor(String path, String... expected) throws InterruptedException {
		Set<String> want = new HashSet<String>(Arrays.asList(expected));
		for (int i = 0; i < 300 && !names(path).equals(want); i++) {
			Thread.sleep(100);
		}
		assertEquals(path, want, names(path));
	}

	@Test
	public void photosOfEverySetAndOutsideSetsAreListedByTagTextAndExif() throws Exception {
		// The tag "Sunset" is found as "sunset", and exif entries are queried in lowercase as
		// name=value.
		waitFor("//tag:/sunset", "Lake at dusk", "Beach");
		waitFor("//tag:/city", "Old town");
		waitFor("//text:/lake", "Lake at dusk");
		waitFor("//exif:/make=canon", "Lake at dusk");
		waitFor("//exif:/flash=fired", "Beach");
		// The photos' placeholders sit under .flickr in the root, named by title.
		assertEquals(new HashSet<String>(Arrays.asList("Lake at dusk", "Old town", "Beach")),
				new HashSet<String>(Arrays.asList(new File(root, ".flickr").list())));
		// A listed file's path is its placeholder's path.
		assertEquals(new File(root, ".flickr/Old town").getPath(),
				DessyApi.readdirSyxaw(Syxaw.getFile("//tag:/city")).get(0).toString());
	}

	@Test(timeout = 60000)
	public void nextRunReusesTheStoredTokenWithoutAsking() throws Exception {
		// The log's length marks where this test's output begins, so only new log text is
		// searched.
		long before = log.length();
		FlickrMetadataSource again = new FlickrMetadataSource();
		// A new source with the stored token starts with the first photo.
		assertTrue(again.hasNext());
		assertEquals("Lake at dusk", again.next().getName());
		assertFalse(new String(Files.readAllBytes(log.toPath())).substring((int) before).contains("Please visit"));
	}

	@Test(timeout = 60000)
	public void aFailedTokenExchangeSetsAndStoresNothing() throws Exception {
		// A user with no stored token, so the constructor prompts again.
		System.setProperty("fc.dessy.flickr.userid", "34@N00");
		// An array, so the lambda can record a throwable for the assertion after join.
		Throwable[] failed = new Throwable[1];
		Thread asking = new Thread(() -> {
			try {
				new FlickrMetadataSource();
			} catch (Throwable e) {
				failed[0] = e;
			}
		});
		try {
			long before = log.length();
			asking.start();
			while (!new String(Files.readAllBytes(log.toPath())).substring((int) before).contains("Please visit")) {
				Thread.sleep(100);
			}
			// the stand-in is gone when the user comes back
			System.setProperty("http.proxyPort", "1");
			keyboard.write('\n');
			keyboard.flush();
			asking.join();
		} finally {
			System.setProperty("http.proxyPort", "" + port);
			System.setProperty("fc.dessy.flickr.userid", "12@N00");
		}
		// The failed exchange throws nothing out of the constructor.
		assertEquals(null, failed[0]);
		// No token file is written for that user.
		assertFalse(new File(root, ".syxaw/flickr-auth/34@N00.auth").exists());
	}

	@Test(timeout = 60000)
	public void aPhotoWhoseInfoFailsIsIndexedByItsListedIdAndTitle() throws Exception {
		// Id 9 is not among the server's photos, so fetching its info fails.
		Photo gone = new Photo();
		gone.setId("9");
		gone.setTitle("Gone");
		// The name comes from the listed title, the last-modified time is 0, and the content
		// starts with the listed id.
		FlickrStoredObject o = new FlickrStoredObject(new FlickrMetadataSource(), gone, "secret1");
		assertEquals("Gone", o.getName());
		assertEquals(0, o.getLastModified());
		assertTrue(new String(o.getInputStream().readAllBytes()).startsWith("id: 9\n"));
	}

	@Test
	public void withoutTheSettingsTheSourceSaysSoAndIndexesNothing() throws Exception {
		// Without a user id the source logs that it is not indexing Flickr; the id is set back in
		// finally.
		System.clearProperty("fc.dessy.flickr.userid");
		try {
			long before = log.length();
			new FlickrMetadataSource().crawl();
			assertTrue(new String(Files.readAllBytes(log.toPath())).substring((int) before).contains("Not indexing Flickr"));
		} finally {
			System.setProperty("fc.dessy.flickr.userid", "12@N00");
		}
	}
}
