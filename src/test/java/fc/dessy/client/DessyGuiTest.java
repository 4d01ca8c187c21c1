package fc.dessy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fc.dessy.api.DessyApi;
import fc.syxaw.fs.Syxaw;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

/**
 * DessyGui in a child JVM on an Xvfb display of its own: a search typed into the field, its rows
 * in the result table, the metadata of the selected row, and a tag found by searching it.
 */
public class DessyGuiTest {

	/** The child: the window on the main thread, driven from another one; prints what it shows. */
	public static void main(String[] args) throws Exception {
		final PrintStream out = System.out;
		DessyGui.display = org.eclipse.swt.widgets.Display.getDefault();
		final DessyGui gui = new DessyGui();
		gui.createSShell();
		((Shell) gui.sShell).open();
		new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 300 && DessyApi.readdirSyxaw(Syxaw.getFile("//any:/plum")).isEmpty(); i++) {
						Thread.sleep(100);
					}
					for (String row : search(gui, "plum")) {
						out.println("row " + row);
					}
					DessyGui.display.syncExec(new Runnable() {
						public void run() {
							gui.adapter.resultsTable.select(0);
							gui.adapter.resultsTable.notifyListeners(SWT.Selection, new Event());
						}
					});
					for (String row : rows(gui.adapter.mdTable)) {
						out.println("md " + row);
					}
					DessyGui.display.syncExec(new Runnable() {
						public void run() {
							gui.adapter.tagFiles("sweet");
						}
					});
					for (String row : search(gui, "tag:sweet")) {
						out.println("tagged " + row);
					}
				} catch (Throwable t) {
					t.printStackTrace(out);
				}
				DessyGui.display.asyncExec(new Runnable() {
					public void run() {
						gui.sShell.dispose();
					}
				});
			}
		}.start();
		while (!gui.sShell.isDisposed()) {
			if (!DessyGui.display.readAndDispatch()) {
				DessyGui.display.sleep();
			}
		}
		System.exit(0);
	}

	static List<String> search(final DessyGui gui, final String words) throws InterruptedException {
		DessyGui.display.syncExec(new Runnable() {
			public void run() {
				gui.search.setText(words);
				gui.search.notifyListeners(SWT.DefaultSelection, new Event());
			}
		});
		return rows(gui.adapter.resultsTable);
	}

	/** The rows of the table, once it has some: its cells, and "local" for the local icon. */
	static List<String> rows(final Table t) throws InterruptedException {
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 300 && rows.isEmpty(); i++) {
			Thread.sleep(100);
			DessyGui.display.syncExec(new Runnable() {
				public void run() {
					for (TableItem item : t.getItems()) {
						String row = item.getText(0);
						for (int c = 1; c < t.getColumnCount(); c++) {
							row += "=" + item.getText(c);
						}
						rows.add(row + (item.getImage() == DessyGuiAdapter.localIcon ? " local" : ""));
					}
				}
			});
		}
		return rows;
	}

	@Test
	public void searchesAndShowsResultsMetadataAndTags() throws Exception {
		File dir = Files.createTempDirectory("gui").toFile();
		File root = new File(dir, "root");
		root.mkdirs();
		Files.write(new File(root, "plum.txt").toPath(), "plum jam".getBytes());
		Process x = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp").start();
		try {
			String display = new BufferedReader(new InputStreamReader(x.getInputStream())).readLine();
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "-Dsyxaw.rootfolder=" + root,
					"-Dfc.log.file=" + new File(dir, "log"), "-Dfc.dessy.remote=none", "-Dsyxaw.syncd=false",
					"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=9", DessyGuiTest.class.getName());
			pb.environment().put("DISPLAY", ":" + display);
			pb.environment().put("NO_AT_BRIDGE", "1");
			pb.redirectError(new File(dir, "stderr"));
			Process gui = pb.start();
			List<String> lines = new ArrayList<String>();
			BufferedReader r = new BufferedReader(new InputStreamReader(gui.getInputStream()));
			for (String l; (l = r.readLine()) != null; ) {
				lines.add(l);
			}
			assertTrue(gui.waitFor(60, TimeUnit.SECONDS));
			assertTrue(lines.toString(), lines.contains("row plum.txt local"));
			assertTrue(lines.toString(), lines.contains("md name=plum"));
			assertEquals(lines.toString(), "tagged plum.txt local", lines.get(lines.size() - 1));
		} finally {
			x.destroy();
		}
	}
}
