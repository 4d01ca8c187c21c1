/*
 * Connects a search and sync engine to an SWT window: it builds a results table beside a metadata
 * table, sends each query to remote, local and web locations, and rewrites rows as results arrive.
 * doSearch clears the results and uses preProcessQuery to turn the typed text into a
 * slash-separated query, a word list and a web query. It then runs the searches on
 * ConcurrencyEngine threads. The local and web branches, search-done notices through stateChanged,
 * and live-query callbacks all end in contentsChanged, which replaces one source's rows on the UI
 * thread. Rows hold only a name and an icon, and the icon identifies the source: one of the three
 * shared icons or a per-host icon registered by connect, which updateMdTable, syncFiles and
 * tagFiles use to find the location again.
 */
package fc.dessy.client;

import fc.dessy.api.DessyApi;
import fc.dessy.api.LiveQuerySupport;
import fc.dessy.api.VirtualDir;
import fc.dessy.client.location.LocalLocation;
import fc.dessy.client.location.RemoteLocation;
import fc.dessy.client.location.SearchLocation;
import fc.dessy.lang.TextLib;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.util.Util;
import fc.util.StringUtil;
import fc.util.SystemProperties;
import fc.util.dessy.ConcurrencyEngine;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class DessyGuiAdapter implements SyncMonitor, LiveQuerySupport {
    DessyClientFunctions functions = null;
    /**
     * Reset by getSystemFont to 38, or to 25 for large Linux system fonts; updateMdTable wraps
     * metadata strings longer than this, and smartSplit breaks lines roughly every WRAP+1
     * characters.
     */
    protected int WRAP = 14; // characters/metadata column

    /**
     * smartSplit cuts longer metadata strings to this many characters and appends " ...", so a
     * 250-character value shows only its first 200.
     */
    protected final int METAFIELD_MAX_LENGTH = 200;
    /**
     * Pixel gap the metadata table's measure and paint listeners leave around cell text: the cell
     * width gets two of it, the height one.
     */
    private final int TEXT_MARGIN = 1;
    DessyGui gui = null;

    /**
     * Created when the class initializes, through Display.getDefault. contentsChanged matches rows
     * to these by identity and the other methods by equals, so each source must keep one shared
     * instance.
     */
    static final Image localIcon = loadImage("local");
    static final Image remoteIcon = loadImage("remote");
    static final Image internetIcon = loadImage("internet");

    /**
     * Inverse maps filled by connect: remoteIcons gives a host url's icon to contentsChanged, and
     * remoteHosts turns a row's icon back into the url for updateMdTable and syncFiles.
     */
    static Map<String, Image> remoteIcons = new HashMap<String, Image>();
    static Map<Image, String> remoteHosts = new HashMap<Image, String>();
    static int iconCount = 0;

    private Composite tables = null;

    protected Table resultsTable = null;
    protected Table mdTable = null;
    /**
     * Kept so toggleMetadata can switch the metadata table's width hint between 0 and 300.
     */
    private GridData mdCell;

    /**
     * Resolves name as a classpath resource: a name with no dot after its first character gets
     * ".png", and a leading slash is added, so "local" becomes "/local.png". When the resource is
     * missing or unreadable, it returns a new 16x16 square instead, so callers get null only for a
     * null name.
     */
    public static Image getImage(String name) {
        if (name == null) {
            return null;
        }
        if (name.indexOf('.') <= 0) {
            name += ".png";
        }

        name = "/" + name;

        Display display = Display.getDefault();
        Image image = null;

        try (InputStream stream = DessyGuiAdapter.class.getResourceAsStream(name)) {
            if (stream != null) {
                image = new Image(display, stream);
                return image;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Unable to load image for " + name + ". Using a colored square");
        }
        // Reached when the stream is null (without logging) or when loading threw. The inner fill
        // starts at 1,1, leaving a black border on the top and left edges, and its colour is a
        // random system colour from 1 to 16.
        image = new Image(display, 16, 16);
        GC gc = new GC(image);
        gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
        gc.fillRectangle(0, 0, 16, 16);
        gc.setBackground(display.getSystemColor((int) (Math.random() * 16) + 1));
        gc.fillRectangle(1, 1, 15, 15);
        gc.dispose();
        return image;
    }

    /**
     * Returns getImage's result after drawing the image onto itself through a GC; null only when
     * name is null.
     */
    public static Image loadImage(String name) {
        Image image = getImage(name);
        if (image == null) {
            return null;
        }
        GC gc = new GC(image);
        gc.drawImage(image, 0, 0);

        gc.dispose();
        return image;
    }

    /**
     * Builds a 16x16 icon per host: the remote icon, a one-pixel line along the bottom row
     * coloured by the url's first character, and the url in black 6-point text from y=7, cut off
     * at the image edge. For a url starting with 'h' (code 104) the line uses system colour 104 %
     * 16 + 1 = 9. The font is disposed once drawing ends; the image belongs to the caller.
     */
    public static Image newRemoteIcon(String url) {
        if (Util.isEmpty(url)) {
            return null;
        }

        Display display = Display.getDefault();

        // make a composite image
        Image image = new Image(display, 16, 16);

        GC gc = new GC(image);
        gc.drawImage(remoteIcon, 0, 0);

        Font sf = new Font(display, "Sans", 6, SWT.NORMAL);

        gc.setFont(sf);
        gc.setForeground(display.getSystemColor(url.charAt(0) % 16 + 1));
        gc.drawLine(0, 15, 15, 15);
        gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
        gc.drawString(url, 0, 7, true);

        gc.dispose();
        sf.dispose();

        return image;
    }

    /**
     * Creates a new DessyGuiAdapter
     */
    public DessyGuiAdapter(DessyGui gui) {
        this.gui = gui;
        createTables();
        functions = new DessyClientFunctions(this);
        functions.initialize();
    }

    /**
     * Both endpoint methods delegate to the functions object's cdb, which exists only once the
     * constructor has run.
     */
    public String[] getEndpoints() {
        return functions.cdb.getEndpoints();
    }

    public void saveEndpoint(String endPoint) {
        functions.cdb.saveEndpoint(endPoint);
    }

    /**
     * Returns false for a null url without trying. After a successful newConnection, a fresh host
     * icon is registered in both icon maps. Connecting the same url again replaces its entry in
     * remoteIcons, while the earlier icon stays in remoteHosts.
     */
    public boolean connect(final String url) {
        if (url == null) {
            return false;
        }
        boolean connected = DessyClientFunctions.newConnection(url);
        if (connected) {
            Image icon = newRemoteIcon(url);
            remoteIcons.put(url, icon);
            remoteHosts.put(icon, url);
        }
        return connected;
    }

    /**
     * Redraws one source's rows. The work is posted with asyncExec because callers include
     * ConcurrencyEngine threads, and SWT widgets may only be touched on the UI thread. which is
     * "Internet", "Local", "Remote" or a host url, and it selects both the location and the icon
     * whose rows are replaced.
     */
    public void contentsChanged(final String which) {
        System.out.println("ContentsChanged: " + which);

        Display display = DessyGui.display;
        display.asyncExec(new Runnable() {
            public void run() {
                Image icon = null;

                Table t = resultsTable;

                // The window may have closed between posting and running.
                if (t.isDisposed()) {
                    return;
                }

                SearchLocation tab = null;

                if (which.equals("Internet")) {
                    tab = DessyClientFunctions.getGoogleBrowser();
                    icon = internetIcon;
                } else if (which.equals("Local")) {
                    tab = DessyClientFunctions.getLocalBrowser();
                    icon = localIcon;
                } else if (which.equals("Remote")) {
                    tab = DessyClientFunctions.getRemoteBrowser();
                    icon = remoteIcon;
                } else {
                    tab = DessyClientFunctions.getRemoteBrowser(which);
                    // For a url never passed to connect the icon is null, so the rows removed are
                    // those without an image.
                    icon = remoteIcons.get(which);
                }

                if (tab == null) {
                    return;
                }

                // The tab's rows replace those it showed before (a live query's refresh); doSearch
                // empties the table before results arrive.
                for (TableItem item : t.getItems()) {
                    // Identity comparison: a row belongs to the source whose icon object it
                    // carries.
                    if (item.getImage() == icon) {
                        item.dispose();
                    }
                }

                // An empty result still clears the source's earlier rows.
                if (tab.getLength() <= 0) {
                    return;
                }

                // Directories and files show the name from tab.getName.
                List<String> list = tab.getDirs();
                if (list != null) {
                    for (String s : list) {
                        TableItem item = new TableItem(t, SWT.NONE);
                        item.setText(tab.getName(s));
                        item.setImage(icon);
                    }
                }

                list = tab.getFiles();
                if (list != null) {
                    for (String s : list) {
                        TableItem item = new TableItem(t, SWT.NONE);
                        item.setText(tab.getName(s));
                        item.setImage(icon);
                    }
                }

                // Repacks the single Results column to fit the widest name.
                t.getColumn(0).pack();
            }
        });
    }

    /**
     * Runs one query against every source; a null search does nothing. The clear is posted to the
     * UI thread before any search starts, so it runs ahead of every contentsChanged refresh those
     * searches post later.
     */
    public void doSearch(String search) {
        if (search == null) {
            return;
        }

        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                resultsTable.removeAll();
            }
        });

        final ArrayList<String> qWords = new ArrayList<String>();
        final StringBuffer googleBuf = new StringBuffer();

        final String dq = preProcessQuery(search, qWords, googleBuf);

        // The iterator is taken here but advanced on a worker thread. Every endpoint except the
        // Google and local ones gets a remote search with the same preprocessed query and words.
        final Iterator<String> keys = DessyClientFunctions.tabsByEndpoint.keySet().iterator();

        ConcurrencyEngine.execute(new Runnable() {
            public void run() {
                while (keys.hasNext()) {
                    String tab = keys.next();
                    SearchLocation t = DessyClientFunctions.tabsByEndpoint.get(tab);
                    if (t == null || t.equals(DessyClientFunctions.getGoogleBrowser())
                            || t.equals(DessyClientFunctions.getLocalBrowser())) {
                        continue;
                    }
                    functions.doRemoteSearch(tab,dq, qWords);
                }
            }
        });

        // With TAB_LOCAL at -1, both the live-query registration and the local search are skipped.
        if (DessyClientFunctions.TAB_LOCAL != -1) {
            if (dq != null && dq.length() > 0) {
                // Registers this adapter, as LiveQuerySupport, for the preprocessed query; an
                // empty query is not registered.
                DessyApi.addLiveQuery(dq, this);
            }

            ConcurrencyEngine.execute(new Runnable() {
                public void run() {
                    SearchLocation localTab = DessyClientFunctions.tabsById.get(DessyClientFunctions.TAB_LOCAL);

                    // An empty query always searches locally. Otherwise the local tab's
                    // bloomDetect on the query words decides, and a miss resets the tab with
                    // initialize instead of searching. Either way, contentsChanged then refreshes
                    // the Local rows.
                    boolean bloom = (dq.length() == 0)
                            || (qWords.size() > 0 && localTab.bloomDetect(qWords));

                    Log.debug("[Local] BloomDetect: " + qWords + ": " + bloom);

                    if (bloom) {
                        functions.doLocalSearch(dq, qWords);
                    }
                    else {
                        localTab.initialize();
                    }

                    contentsChanged("Local");
                }
            });
        }

        // The web search runs only when preProcessQuery produced web text, so an empty query skips
        // it.
        if (googleBuf.length() > 0) {
            ConcurrencyEngine.execute(new Runnable() {
                public void run() {
                    functions.doGoogleSearch(googleBuf.toString());
                    contentsChanged("Internet");
                }
            });
        }

    }

    /**
     * Returns the slash-separated query for the local and remote searches, fills qWords with the
     * words bloomDetect and the searches use, and appends a space-separated web query to
     * googleBuf. Every '/' and platform separator is removed, not only leading ones, and the text
     * is lowercased, so "Docs/Report" becomes "docsreport".
     */
    public String preProcessQuery(String search, ArrayList<String> qWords, StringBuffer googleBuf) {
        // strip leading separators
        while (search.startsWith(File.separator) || search.startsWith("/")) {
            search = search.substring(1);
        }

        // turn dirs into vdirs
        StringBuffer dessyBuf = new StringBuffer();

        if (search.length() > 0) {
            for (int i = 0; i < search.length(); i++) {
                if (search.charAt(i) == File.separatorChar || search.charAt(i) == '/') {
                    continue;
                }

                dessyBuf.append(search.charAt(i));
            }

            // query for dessy search
            search = dessyBuf.toString().toLowerCase();

            // query for google search
            dessyBuf = new StringBuffer();

            String[] words = StringUtil.splitWords(search);
            // Example: if the words are foo and ext:pdf, googleBuf gets "foo ext:pdf" and qWords
            // gets the cleaned foo and pdf. The result is any:/ plus the cleaned foo, then
            // /ext:/pdf when ext: is not stemmable. A bare prop: with no value adds prop/ to the
            // query and the prop itself to qWords.
            for (int i = 0; i < words.length; i++) {
                if (i > 0) {
                    googleBuf.append(" ");
                    dessyBuf.append('/');
                }
                // colon is one past the first ':', so 0 means there is none, and prop keeps the
                // colon: "author:smith" gives prop "author:" and val "smith".
                int colon = words[i].indexOf(':') + 1;

                if (colon < 1) { // no colon
                    googleBuf.append(words[i]);

                    // A word that TextLib.cleanup turns into null adds nothing to the query or
                    // qWords; googleBuf still gets the raw word.
                    String w = TextLib.cleanup(words[i], true, false);

                    if (w != null) {
                        dessyBuf.append("any:/" + w);
                        qWords.add(w);
                    }
                } else {
                    // translate dirs into fields
                    String prop = words[i].substring(0, colon);
                    String val = words[i].substring(colon);

                    // ext: is retained for google...
                    if (prop.equals("ext:")) {
                        googleBuf.append(words[i]);
                    } else {
                        // For any property but ext:, the web query gets only the value, so
                        // author:smith searches the web for smith.
                        googleBuf.append(val);
                    }
                    if (!Util.isEmpty(val)) {
                        String w = val;
                        // Only properties accepted by VirtualDir.stemmable get their value
                        // cleaned; the rest keep it as typed, lowercased.
                        if (VirtualDir.stemmable(prop)) {
                            w = TextLib.cleanup(val, true, false); // stem
                                                                   // needed for
                                                                   // any
                        }
                        if (w != null) {
                            qWords.add(w);
                            dessyBuf.append(prop + '/' + w);
                        }
                    } else {
                        qWords.add(prop);
                        dessyBuf.append(prop + '/');
                    }
                }
            }
        }

        return dessyBuf.toString();
    }

    /**
     * Asks every location that currently lists entries to sync all of them; null slots and empty
     * locations are skipped.
     */
    public void syncAll() {
        Log.debug("Sync all requested (all results to local)");
        if (DessyClientFunctions.tabsById != null) {
            for (SearchLocation t : DessyClientFunctions.tabsById.values()) {
                if (t != null && t.getLength() > 0) {
                    Log.info("Synchronizing " + t.getLength() + " entries in " + t.getTitle());
                    t.syncAll();
                }
            }
        }
    }

    /**
     * Copies a remote endpoint's files into the local instance. endpoint must map to a
     * RemoteLocation and the "Local" endpoint to a LocalLocation; in every other case the method
     * returns after the debug line.
     */
    public void syncWith(String endpoint) {
        if (endpoint == null) {
            return;
        }

        Log.debug("Sync local instance fully with: " + endpoint);

        if (DessyClientFunctions.tabsByEndpoint == null) {
            return;
        }

        SearchLocation location = DessyClientFunctions.tabsByEndpoint.get(endpoint);

        if (location == null) {
            return;
        }

        boolean isRemote = location instanceof RemoteLocation;

        if (isRemote == false) {
            return;
        }

        // convert
        RemoteLocation remoteLocation = (RemoteLocation) location;

        location = DessyClientFunctions.tabsByEndpoint.get("Local");

        if (location == null) {
            return;
        }

        // Here isRemote holds whether the "Local" entry is a LocalLocation.
        isRemote = location instanceof LocalLocation;

        if (isRemote == false) {
            return;
        }

        // convert
        LocalLocation localLocation = (LocalLocation) location;

        // sync local
        localLocation.syncFiles(remoteLocation);
    }

    /**
     * Truncates to METAFIELD_MAX_LENGTH plus " ...", then walks windows of WRAP+1 characters. In
     * each window it puts a newline before a space found inside it, or at the window end
     * otherwise, and the break becomes the next window's start. With WRAP 14, "alpha beta gamma
     * delta epsilon" breaks at index 10 and then 23, giving "alpha beta", " gamma delta" and "
     * epsilon"; each space stays at the start of the new line.
     */
    private String smartSplit(String s) {
        if (s == null) {
            return null;
        }

        StringBuffer buf = null;

        if (s.length() > METAFIELD_MAX_LENGTH) {
            buf = new StringBuffer(s.substring(0, METAFIELD_MAX_LENGTH));
            buf.append(" ...");
        } else {
            buf = new StringBuffer(s);
        }

        int prev = 0;
        // buf grows by one character per inserted newline, so the loop bound is read again on each
        // pass.
        for (int nl = WRAP + 1; nl < buf.length(); nl += (WRAP + 1)) {
            int space = buf.indexOf(" ", prev);
            int lastSpace = -1;
            while ((space < nl) && (space >= prev)) {
                space = buf.indexOf(" ", space + 1);
                if ((space < nl) && (space >= prev)) {
                    lastSpace = space;
                }
            }
            if (lastSpace > 0) {
                buf.insert(lastSpace, "\n");
                nl = lastSpace;
            } else {
                buf.insert(nl, "\n");
            }
            prev = nl;
        }

        return buf.toString();
    }

    /**
     * Chooses the metadata font and sets WRAP as a side effect. If os.name is not exactly "Linux",
     * WRAP becomes 38 and null is returned, leaving the table's default font. On Linux the system
     * font's face is used two points smaller. A height above 16 is first capped at 14 and narrows
     * WRAP to 25, so an 18-point font yields a 12-point one. Without a system font, Sans at 10
     * points is made and WRAP is left unchanged.
     */
    private org.eclipse.swt.graphics.Font getSystemFont() {
        org.eclipse.swt.graphics.Font sf = null;
        int h = 12;

        String os = SystemProperties.getProperty("os.name");

        if (os.equals("Linux") == false) {
            WRAP = 38;
            return null;
        }

        if (DessyGui.display != null) {
            sf = DessyGui.display.getSystemFont();

            if (sf != null) {
                FontData[] fd = sf.getFontData();

                if (fd != null && fd.length > 0 && fd[0] != null) {
                    h = fd[0].getHeight();

                    if (h > 16) {
                        h = 14;
                        WRAP = 25;
                    } else {
                        WRAP = 38;
                    }

                    Log.debug("Font to use: " + fd[0].getName() + ", " + (h - 2));

                    sf = new org.eclipse.swt.graphics.Font(DessyGui.display, fd[0].getName(), h - 2,
                            SWT.NORMAL);
                }
            }
        }

        // fallback
        if (sf == null) {
            sf = new org.eclipse.swt.graphics.Font(DessyGui.display, "Sans", h - 2, SWT.NORMAL);
        }

        return sf;
    }

    /**
     * This method initializes tables
     */
    protected void createTables() {
        // Lays out a two-column composite in the shell: the metadata table on the left with a
        // 300-pixel width hint, and the results table filling the rest. getSystemFont runs here,
        // before any metadata is shown, because it also sets the WRAP that updateMdTable reads.
        GridData resultsCell = new GridData();
        resultsCell.grabExcessHorizontalSpace = true;
        resultsCell.horizontalAlignment = GridData.FILL;
        resultsCell.verticalAlignment = GridData.FILL;
        resultsCell.grabExcessVerticalSpace = true;

        mdCell = new GridData();
        mdCell.horizontalAlignment = GridData.FILL;
        mdCell.verticalAlignment = GridData.FILL;
        mdCell.grabExcessVerticalSpace = true;
        mdCell.widthHint = 300;

        GridLayout gridLayout2 = new org.eclipse.swt.layout.GridLayout();
        gridLayout2.numColumns = 2;
        gridLayout2.marginWidth = 0;
        gridLayout2.marginHeight = 0;
        gridLayout2.verticalSpacing = 0;

        tables = new Composite(gui.sShell, SWT.NONE);
        tables.setLayoutData(resultsCell);
        tables.setLayout(gridLayout2);

        org.eclipse.swt.graphics.Font sf = getSystemFont();

        mdTable = new Table(tables, SWT.NONE);
        mdTable.setHeaderVisible(true);
        mdTable.setLinesVisible(true);
        mdTable.setLayoutData(mdCell);

        if (sf != null) {
            mdTable.setFont(sf);
        }

        resultsTable = new Table(tables, SWT.FULL_SELECTION | SWT.MULTI);
        resultsTable.setHeaderVisible(true);
        resultsTable.setLayoutData(resultsCell);
        resultsTable.setLinesVisible(true);

        String[] titles = {
            "Results"
        };

        for (int i = 0; i < titles.length; i++) {
            TableColumn column = new TableColumn(resultsTable, SWT.NONE);
            column.setText(titles[i]);
        }

        resultsTable.getColumn(0).pack();

        // Metadata drawing
        mdTable.addListener(SWT.MeasureItem, new Listener() {
            public void handleEvent(Event event) {
                TableItem item = (TableItem) event.item;
                String text = item.getText(event.index);
                Point size = event.gc.textExtent(text);
                event.width = size.x + 2 * TEXT_MARGIN;
                event.height = Math.max(event.height, size.y + TEXT_MARGIN);
            }
        });
        mdTable.addListener(SWT.EraseItem, new Listener() {
            public void handleEvent(Event event) {
                // Clearing FOREGROUND stops SWT drawing the text itself, leaving the PaintItem
                // listener as the only thing that draws text.
                event.detail &= ~SWT.FOREGROUND;
            }
        });
        mdTable.addListener(SWT.PaintItem, new Listener() {
            public void handleEvent(Event event) {
                TableItem item = (TableItem) event.item;
                String text = item.getText(event.index);

                int yOffset = 0;
                // Only the Value column is centred vertically; Property text stays at the top of
                // the cell.
                if (event.index == 1) {
                    Point size = event.gc.textExtent(text);
                    yOffset = Math.max(0, (event.height - size.y) / 2);
                }
                event.gc.drawText(text, event.x + TEXT_MARGIN, event.y + yOffset, true);
            }
        });

        resultsTable.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Every change of result selection refreshes the metadata table.
                updateMdTable();
            }
        });

        String[] meta_titles = {
            "Property",
            "Value"
        };

        for (int i = 0; i < meta_titles.length; i++) {
            TableColumn column = new TableColumn(mdTable, SWT.NONE);
            column.setText(meta_titles[i]);
        }

        for (int i = 0; i < 2; i++) {
            mdTable.getColumn(i).pack();
        }
    }

    /**
     * The menu item's label holds the state. "Hide metadata" collapses the metadata column to zero
     * width and relabels the item; any other label restores 300 pixels and repacks the columns.
     * Only the layout data changes here, and no layout pass is requested.
     */
    protected void toggleMetadata(MenuItem item) {
        if (item.getText().equals("Hide metadata")) {
            mdCell.widthHint = 0;
            item.setText("Show metadata");
        } else {
            item.setText("Hide metadata");
            mdCell.widthHint = 300;
            for (int i = 0; i < 2; i++) {
                mdTable.getColumn(i).pack();
            }
        }
    }

    /**
     * Rebuilds the metadata table from every selected result on the UI thread. Each row's icon
     * picks its location, and getMd with the row text gives the property/value pairs; entries
     * longer than WRAP go through smartSplit. A row without an image logs a fatal error and ends
     * the refresh, keeping the rows already added. A row whose location is missing is only
     * skipped.
     */
    public void updateMdTable() {
        Display display = DessyGui.display;

        display.asyncExec(new Runnable() {
            public void run() {
                // fill metadata table

                TableItem[] selections = resultsTable.getSelection();
                if (selections == null) {
                    return;
                }

                mdTable.removeAll();

                for (TableItem i : selections) {
                    if (i == null) {
                        continue;
                    }

                    String s = i.getText();
                    if (s == null) {
                        continue;
                    }

                    Image image = i.getImage();

                    if (image == null) {
                        Log.fatal("Could not find image for item " + i);
                        return;
                    }

                    SearchLocation t = null;

                    Map<String, String> md = null;

                    if (image.equals(DessyGuiAdapter.internetIcon)) {
                        t = DessyClientFunctions.getGoogleBrowser();
                    } else if (image.equals(DessyGuiAdapter.localIcon)) {
                        t = DessyClientFunctions.getLocalBrowser();
                    } else if (image.equals(DessyGuiAdapter.remoteIcon)) {
                        t = DessyClientFunctions.getRemoteBrowser();
                    } else {
                        // Any other icon is a host icon made by connect, mapped back to its url.
                        String host = DessyGuiAdapter.remoteHosts.get(image);
                        t = DessyClientFunctions.getRemoteBrowser(host);
                    }

                    if (t == null) {
                        Log.error("DessyTab not found for file: " + s);
                        continue;
                    }

                    md = t.getMd(s);

                    if (md != null && md.size() > 0) {
                        for (String property : md.keySet()) {
                            TableItem row = new TableItem(mdTable, SWT.NONE);

                            String value = md.get(property);

                            if (property == null || value == null) {
                                continue;
                            }

                            if (property.length() > WRAP) {
                                property = smartSplit(property);
                            }

                            if (value.length() > WRAP) {
                                value = smartSplit(value);
                            }

                            row.setText(0, property);
                            row.setText(1, value);
                        }
                    }

                    for (int col = 0; col < 2; col++) {
                        mdTable.getColumn(col).pack();
                    }
                }
            }
        });
    }

    /**
     * Synchronizes the selected result files.
     */
    public void syncFiles() {
        // Web and remote rows are synchronized one at a time, by name, through their location.
        // Local rows are collected as existing files and handed over together at the end.
        System.out.println("Sync selected: Selection: " + Arrays.toString(resultsTable.getSelection()));

        TableItem[] selections = resultsTable.getSelection();
        if (selections == null) {
            return;
        }

        List<SyxawFile> files = new ArrayList<SyxawFile>();

        for (TableItem i : selections) {
            if (i == null) {
                continue;
            }

            String s = i.getText();
            if (s == null) {
                continue;
            }

            Image image = i.getImage();

            // A row without an image stops the whole pass, so the local files collected so far are
            // not synced.
            if (image == null) {
                Log.fatal("Could not find image for item " + i);
                return;
            }

            SearchLocation t = null;

            if (image.equals(internetIcon)) {
                t = DessyClientFunctions.getGoogleBrowser();
                if (t != null) {
                    t.synchronize(s);
                }
            } else if (image.equals(localIcon)) {
                // the listed file the row names
                SyxawFile file = ((LocalLocation) DessyClientFunctions.getLocalBrowser()).getFile(s);

                if (file != null && file.exists()) {
                    files.add(file);
                }
            } else if (image.equals(remoteIcon)) {
                t = DessyClientFunctions.getRemoteBrowser();
                if (t != null) {
                    t.synchronize(s);
                }
            } else {
                String host = remoteHosts.get(image);
                t = DessyClientFunctions.getRemoteBrowser(host);
                if (t != null) {
                    t.synchronize(s);
                }
            }
        }

        // setLinks runs before DessyApi.syncFiles, which receives this adapter as its SyncMonitor;
        // syncDone and syncFailed then put the outcome on the status line.
        if (files.size() > 0) {
            DessyClientFunctions.setLinks(files);
            DessyApi.syncFiles(files, this);
        }
    }

    /** Tags the selected Local rows' files; false when none was tagged. */
    public boolean tagFiles(String tag) {
        Log.debug("Tagging files with text: " + tag);

        if (tag == null) {
            return false;
        }

        String kw = null;
        String dir = null;

        // A colon after the first character splits the tag: "genre:jazz" gives dir "genre:" and
        // keyword "jazz". With no colon, or only a leading one, the whole text becomes the keyword
        // under "tag:", so ":jazz" is tagged as ":jazz".
        if (tag.indexOf(":") > 0) {
            int col = tag.indexOf(':') + 1;
            kw = tag.substring(col);
            dir = tag.substring(0, col);
        } else {
            dir = "tag:";
            kw = tag;
        }

        TableItem[] selections = resultsTable.getSelection();
        if (selections == null) {
            return false;
        }

        boolean tagged = false;
        for (TableItem i : selections) {
            if (i == null) {
                continue;
            }

            String s = i.getText();
            if (s == null) {
                continue;
            }

            // Only rows carrying the local icon are tagged; rows from other sources are passed
            // over without a log entry.
            if (i.getImage().equals(localIcon)) {
                // the listed file the row names
                SyxawFile file = ((LocalLocation) DessyClientFunctions.getLocalBrowser()).getFile(s);

                if (file != null && file.exists()) {
                    DessyApi.tag(file, dir, kw);
                    tagged = true;
                }
            }
        }

        Log.info("Tagged " + Arrays.toString(selections) + " with " + tag);
        return tagged;
    }

    /**
     * Only "searchdone" notices matter: the one character after the prefix is dropped and the rest
     * names the source. So "searchdone:Remote" refreshes the Remote rows, and "searchdone:"
     * followed by a url refreshes that host's rows.
     */
    @Override
    public void stateChanged(String status) {
        Log.debug("stateChanged: " + status);

        if (status.startsWith("searchdone")) {
            contentsChanged(status.substring("searchdone".length() + 1));
        }
    }

    /**
     * Both sync outcomes go only to the GUI status line.
     */
    @Override
    public void syncDone(final String status) {
		gui.setStatus(" SyncDone: " + status);
	}

    @Override
    public void syncFailed(final String status) {
		gui.setStatus("SyncFailed: " + status);
	}

    @Override
    public void queryResultsChanged(final String query) {
        if (DessyClientFunctions.TAB_LOCAL != -1) {
            // Repeats the local branch of doSearch for a registered live query, without clearing
            // the results table first. The query is doSearch's preprocessed one; its words are its
            // steps other than a property followed by its value.
            ConcurrencyEngine.execute(new Runnable() {
                public void run() {
                    ArrayList<String> qWords = new ArrayList<String>();
                    String dq = query;
                    String[] steps = query.split("/");
                    // For "any:/foo/ext:/pdf" the steps are any:, foo, ext: and pdf, leaving
                    // qWords as foo and pdf. For a trailing "ext:/", String.split drops the empty
                    // last step, so ext: is the final step and is kept, just as preProcessQuery
                    // keeps a bare prop.
                    for (int i = 0; i < steps.length; i++) {
                        if (!steps[i].endsWith(":") || i + 1 == steps.length || steps[i + 1].endsWith(":")) {
                            qWords.add(steps[i]);
                        }
                    }
                    SearchLocation localTab = DessyClientFunctions.tabsById.get(DessyClientFunctions.TAB_LOCAL);

                    boolean bloom = (dq.length() == 0)
                            || (qWords.size() > 0 && localTab.bloomDetect(qWords));

                    Log.debug("[Local] BloomDetect: " + qWords + ": " + bloom);

                    if (bloom) {
                        functions.doLocalSearch(dq, qWords);
                    }
                    else {
                        localTab.initialize();
                    }

                    contentsChanged("Local");
                }
            });
        }
    }

	/**
	 * The callback that carries results and the speed reports are accepted and ignored.
	 */
	@Override
	public void queryResultsChanged(String query, final String[] results) {
	}

	@Override
	public void speedReport(long downloadedBytes, long downloadedMillis, long uploadedBytes, long uploadedMillis) {
	}
}
