package fc.dessy.client;

import fc.dessy.api.IndexKeeper;
import fc.dessy.client.location.SearchLocation;
import fc.dessy.indexing.Notifiable;
import fc.dessy.lang.TextLib;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Shows a TabbedBrowser in a Frame over DessyClientFunctions' tabs. Arguments: [word
 * [endpoint]]: the Local tab lists the files with word (without one, the root); an endpoint gets a
 * tab of its own, listing its root. Left and right arrows switch tabs, Backspace goes up.
 */
public class TabbedBrowserExample implements SyncMonitor {

	private TabbedBrowser browser;

	public static void main(String[] args) {
		final TabbedBrowserExample example = new TabbedBrowserExample();
		DessyClientFunctions dcf = new DessyClientFunctions("TabbedBrowserExample", example);
		dcf.initialize();
		if (args.length > 1) {
			DessyClientFunctions.newConnection(args[1]);
		}
		final SearchLocation local = DessyClientFunctions.getLocalBrowser();
		final String query = args.length > 0 ? "any:/" + TextLib.cleanup(args[0], true, false) : "";
		// On a fresh root the first crawl is indexed after this search: search again once it is.
		IndexKeeper.notifyOfIndexing(new Notifiable() {
			public void notifyOfCompletion(String msg) {
				if (msg.startsWith("Crawling")) {
					local.initialize(query);
					example.stateChanged(msg);
				}
			}
		});
		local.initialize(query);

		example.browser = new TabbedBrowser("Dessy", dcf);
		example.browser.setListener(example);
		example.browser.setSize(600, 300);
		Frame frame = new Frame("Dessy");
		frame.add(example.browser);
		frame.setSize(620, 340);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.setVisible(true);
		example.browser.requestFocus();
	}

	public void syncDone(String status) {
		Log.info(status);
		if (browser != null) {
			browser.contentsChanged();
		}
	}

	public void syncFailed(String error) {
		Log.error(error);
	}

	public void speedReport(long downloadedBytes, long downloadedMillis, long uploadedBytes, long uploadedMillis) {
	}

	public void stateChanged(String state) {
		if (browser != null) {
			browser.contentsChanged();
		}
	}
}
