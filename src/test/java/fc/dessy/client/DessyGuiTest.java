package fc.dessy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fc.dessy.api.DessyApi;
import fc.dessy.client.location.SearchLocation;
import fc.syxaw.fs.Syxaw;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DessyGui in a child JVM on an Xvfb display of its own: a search typed into the field, its rows
 * in the result table, the metadata of the selected row, and a tag found by searching it. And the
 * TabbedBrowser in another child on the same display.
 */
public class DessyGuiTest {

	/** The child: the window on the main thread, driven from another one; prints what it shows. */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			tabbed();
		}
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
							out.println("tag " + gui.adapter.tagFiles("sweet"));
						}
					});
					List<String> tagged = search(gui, "tag:sweet");
					for (String row : tagged) {
						out.println("tagged " + row);
					}
					// a second file tagged: the live query refreshes the Local rows
					DessyApi.tag(Syxaw.getFile("//fig.txt"), "tag:", "sweet");
					List<String> refreshed = rows(gui.adapter.resultsTable, tagged);
					Collections.sort(refreshed);
					out.println("refreshed " + refreshed);
					// a query of two words refreshes the same way
					DessyApi.tag(Syxaw.getFile("//docs/plum.txt"), "tag:", "ripe");
					List<String> ripe = search(gui, "tag:sweet tag:ripe");
					DessyApi.tag(Syxaw.getFile("//fig.txt"), "tag:", "ripe");
					ripe = rows(gui.adapter.resultsTable, ripe);
					Collections.sort(ripe);
					out.println("ripe " + ripe);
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

	static List<String> rows(final Table t) throws InterruptedException {
		return rows(t, new ArrayList<String>());
	}

	/** The rows of the table, once they are other than before: its cells, and "local" for the local icon. */
	static List<String> rows(final Table t, List<String> before) throws InterruptedException {
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 300 && (rows.isEmpty() || rows.equals(before)); i++) {
			Thread.sleep(100);
			rows.clear();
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

	static Process xvfb;
	static String display;

	@BeforeClass
	public static void startX() throws Exception {
		xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp").start();
		display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopX() {
		xvfb.destroy();
	}

	/** Runs main with args in a child JVM on the display, over dir/root; the lines it prints. */
	static List<String> child(File dir, String... args) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dsyxaw.rootfolder=" + new File(dir, "root"),
				"-Dfc.log.file=" + new File(dir, "log"), "-Dfc.dessy.remote=none", "-Dsyxaw.syncd=false",
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=9", DessyGuiTest.class.getName());
		pb.command().addAll(Arrays.asList(args));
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
		return lines;
	}

	@Test
	public void searchesAndShowsResultsMetadataAndTags() throws Exception {
		File dir = Files.createTempDirectory("gui").toFile();
		File root = new File(dir, "root");
		new File(root, "docs").mkdirs();
		// a row of a file in a subfolder stands for that file
		Files.write(new File(root, "docs/plum.txt").toPath(), "plum jam".getBytes());
		Files.write(new File(root, "fig.txt").toPath(), "fig".getBytes());
		List<String> lines = child(dir);
		assertTrue(lines.toString(), lines.contains("row plum.txt local"));
		assertTrue(lines.toString(), lines.contains("md name=plum"));
		assertTrue(lines.toString(), lines.contains("tag true"));
		assertTrue(lines.toString(), lines.contains("tagged plum.txt local"));
		// replaced, not appended to
		assertEquals(lines.toString(), "refreshed [fig.txt local, plum.txt local]", lines.get(lines.size() - 2));
		assertEquals(lines.toString(), "ripe [fig.txt local, plum.txt local]", lines.get(lines.size() - 1));
	}

	/**
	 * The child for the TabbedBrowser: TabbedBrowserExample's panel, its buttons clicked and keys
	 * typed on the display, the Local tab's listing printed after each, and after a tab switch
	 * which tab the screen shows selected.
	 */
	static void tabbed() throws Exception {
		PrintStream out = System.out;
		TabbedBrowserExample.main(new String[0]);
		TabbedBrowser b = (TabbedBrowser) Frame.getFrames()[0].getComponent(0);
		SearchLocation local = DessyClientFunctions.tabsById.get(0);
		String shown = local.getDirs() + "" + local.getFiles();
		out.println(local.getTitle() + " " + shown);
		BufferedImage img = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_RGB);
		b.paint(img.getGraphics());
		for (int y = 0; y < img.getHeight(); y++) {
			if (img.getRGB(b.getWidth() / 2, y) == TabbedBrowser.COLOR_HI_BD.getRGB()) {
				out.println("selected row painted");
				// its name within its box, in the selected row's colour
				for (int x = TabbedBrowser.INDENT_PIXELS + TabbedBrowser.TEXT_INDENT; x < b.getWidth() / 2; x++) {
					if (img.getRGB(x, y + 5) == TabbedBrowser.COLOR_HI_FG.getRGB()) {
						out.println("name in its row");
						break;
					}
				}
				break;
			}
		}
		Robot robot = new Robot();
		robot.setAutoDelay(50);
		// Buttons and keys in any order: a clicked button keeps the focus.
		String[] steps = {"Browse", "Up", "Browse", "Backspace", "Right", "Browse", "Left", "Browse"};
		for (int n = 0; n < steps.length; n++) {
			String step = steps[n];
			int key = step.equals("Right") ? KeyEvent.VK_RIGHT : step.equals("Left") ? KeyEvent.VK_LEFT : KeyEvent.VK_BACK_SPACE;
			boolean clicked = false;
			for (Component c : b.getComponents()) {
				if (c instanceof Button && ((Button) c).getLabel().equals(step)) {
					Point p = c.getLocationOnScreen();
					robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
					robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
					robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
					clicked = true;
				}
			}
			if (!clicked) {
				robot.keyPress(key);
				robot.keyRelease(key);
			}
			String before = shown;
			// the steps after Backspace on the Google tab change no listing: a shorter wait
			for (int i = 0; i < (n < 4 ? 100 : 20) && shown.equals(before); i++) {
				Thread.sleep(100);
				shown = local.getDirs() + "" + local.getFiles();
			}
			out.println(step + " " + shown + (clicked || key == KeyEvent.VK_BACK_SPACE ? "" : " " + selectedTabOnScreen(robot, b)));
		}
		System.exit(0);
	}

	/** "first tab" or "second tab": whether the first tab is filled (selected) on the screen, left of its label. */
	static String selectedTabOnScreen(Robot robot, TabbedBrowser b) {
		Point p = b.getLocationOnScreen();
		BufferedImage row = robot.createScreenCapture(new Rectangle(p.x, p.y + 6, b.getWidth(), 1));
		return row.getRGB(TabbedBrowser.SPACING_PIXELS + 1, 0) == TabbedBrowser.COLOR_BD.getRGB() ? "first tab" : "second tab";
	}

	@Test
	public void tabbedBrowserBrowsesByItsButtonsAndKeys() throws Exception {
		File dir = Files.createTempDirectory("tabs").toFile();
		new File(dir, "root/sub").mkdirs();
		Files.write(new File(dir, "root/top.txt").toPath(), "top".getBytes());
		Files.write(new File(dir, "root/sub/inner.txt").toPath(), "inner".getBytes());
		List<String> l = child(dir, "tabbed");
		// after the one Log line printed before the log file is set up
		assertEquals(Arrays.asList("Local [sub][top.txt]", "selected row painted", "name in its row", "Browse [][inner.txt]",
				"Up [sub][top.txt]", "Browse [][inner.txt]", "Backspace [sub][top.txt]", "Right [sub][top.txt] second tab",
				"Browse [sub][top.txt]", "Left [sub][top.txt] first tab", "Browse [][inner.txt]"), l.subList(1, l.size()));
	}
}
