/*
 * Runs Google search, crawl and sync against a local GoogleServer serving files from the web
 * folder, which this JVM reaches because http.proxyHost and http.proxyPort route its HTTP requests
 * there. The index starts once in this JVM through IndexKeeper.init, and results polls a query
 * directory until enough hits appear. Synced pages are stored in the root under the host and path
 * joined with dashes, while crawled descriptions are named from the URL with its : and /
 * characters turned to underscores. heard collects the SyncMonitor reports; it is a plain list
 * shared across tests and cleared by hand.
 */
package fc.dessy.client.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fc.dessy.api.DessyApi;
import fc.dessy.api.IndexKeeper;
import fc.dessy.mds.GoogleAPI;
import fc.dessy.mds.GoogleMetadataSource;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.SyncMonitor;

import google.GoogleServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Google search, metadata and sync (web-gateway links) through the Google stand-in, which this
 * JVM reaches at www.google.com through http.proxyHost/http.proxyPort.
 */
public class InternetSyncTest {

	/**
	 * web holds one folder per host, so web/host/path is what the server returns for that URL.
	 */
	static File root, web;
	static GoogleServer google;
	static final List<String> heard = new ArrayList<String>();

	static final SyncMonitor monitor = new SyncMonitor() {
		public void syncDone(String data) {
			heard.add("done " + data);
		}

		public void syncFailed(String error) {
			heard.add("failed " + error);
		}

		public void speedReport(long a, long b, long c, long d) {
		}

		public void stateChanged(String state) {
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("internet").toFile();
		root = new File(dir, "root");
		web = new File(dir, "web");
		write("www.example.org/docs/quokka.html", "<html><head><title>Quokka facts</title></head>"
				+ "<body>The quokka is a small marsupial of Rottnest island.</body></html>");
		write("www.example.org/plain.txt", "a quokka and a wombat");
		write("llt.msu.edu/q.txt", "quokka on a skipped domain");
		write("www.example.org/numbat.txt", "the numbat of Dryandra woodland");
		google = new GoogleServer(web);
		// Set before any HTTP use so that URL connections in this JVM go to the local server.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + google.start(0));
		System.setProperty("syxaw.rootfolder", root.getPath());
		System.setProperty("syxaw.syncd", "false");
		System.setProperty("fc.log.file", new File(dir, "log").getPath());
		System.setProperty("fc.log.level", "ERROR");
		IndexKeeper.init(false);
	}

	@AfterClass
	public static void stop() {
		google.stop();
	}

	static void write(String name, String text) throws Exception {
		File f = new File(web, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static List<String> results(String path, int want) throws InterruptedException {
		List<String> names = new ArrayList<String>();
		// names is cleared each round so the count reflects only the latest listing; after 200
		// rounds it returns whatever it has, even if short of want.
		for (int i = 0; i < 200 && names.size() < want; i++, Thread.sleep(100)) {
			names.clear();
			for (SyxawFile f : DessyApi.readdirSyxaw(Syxaw.getFile(path))) {
				names.add(f.getName());
			}
		}
		return names;
	}

	@Test(timeout = 60000)
	public void crawlIndexesTheDescriptionsOfTheResults() throws Exception {
		GoogleMetadataSource s = new GoogleMetadataSource();
		s.setQuery("numbat");
		s.crawl();
		assertEquals("[http___www.example.org_numbat.txt]", results("//text:/dryandra", 1).toString());
	}

	@Test(timeout = 60000)
	public void crawlOfACutOffResultsPageGoesOnToTheNextCrawl() throws Exception {
		GoogleMetadataSource s = new GoogleMetadataSource();
		s.setQuery("bilby");
		String hit = "<h3 class=\"r\"><a href=\"http://www.example.org/gone.txt\" class=\"l\">Gone</a></h3>";
		try {
			// the page ends after a URI, then after a name
			for (String cut : new String[] {hit.substring(0, hit.indexOf(" class=\"l")), hit}) {
				write("www.google.com/search", "<title>bilby</title>" + cut);
				s.crawl();
			}
		} finally {
			// Removes the crafted results page so the next crawl gets the server's normal results.
			new File(web, "www.google.com/search").delete();
			new File(web, "www.google.com").delete();
		}
		// The bilby page is written only now, so the hit must come from this third crawl.
		write("www.example.org/bilby.txt", "the bilby of Kalbarri");
		s.crawl();
		assertEquals("[http___www.example.org_bilby.txt]", results("//text:/kalbarri", 1).toString());
	}

	@Test(timeout = 60000)
	public void searchSendsTheWholeQuery() throws Exception {
		// The & must reach the server as part of the query, not split it.
		assertEquals("[http://www.example.org/docs/quokka.html]", GoogleAPI.search("quokka & marsupial").get(1).toString());
	}

	@Test(timeout = 60000)
	public void searchListsTheHitsAndSyncAllBringsThePages() throws Exception {
		InternetLocation g = new InternetLocation("quokka");
		g.setListener(monitor);
		// Three hits: quokka.html, plain.txt and llt.msu.edu/q.txt.
		assertEquals(3, g.getLength());
		assertEquals("http://www.example.org/docs/quokka.html", g.selectedFile());
		assertTrue(g.getMd("Quokka facts").get("Description").contains("small marsupial"));
		g.syncAllBlocking();
		File page = new File(root, "www.example.org-docs-quokka.html");
		assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("Rottnest"));
		assertTrue(new File(root, "www.example.org-plain.txt").exists());
		// The llt.msu.edu hit is listed but not fetched, so only two sync reports arrive.
		assertFalse(new File(root, "llt.msu.edu-q.txt").exists());
		assertEquals(2, heard.size());
		assertEquals("[www.example.org-docs-quokka.html]", results("//any:/rottnest", 1).toString());

		// Deleting the served file makes the single sync of plain.txt fail with HTTP 404.
		new File(web, "www.example.org/plain.txt").delete();
		heard.clear();
		g.synchronize("plain.txt");
		assertTrue(heard.toString(), heard.size() == 1 && heard.get(0).startsWith("failed HTTP 404"));
	}
}
