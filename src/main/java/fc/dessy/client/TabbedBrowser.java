package fc.dessy.client;

import fc.dessy.DessyConfig;
import fc.dessy.client.location.SearchLocation;
import fc.util.dessy.ConcurrencyEngine;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;

/**
 * AWT panel showing one SearchLocation per tab from DessyClientFunctions.tabsById, with a label,
 * four command buttons, and key handling. Null entries in tabsById are skipped wherever they are
 * read.
 */
public class TabbedBrowser extends Panel implements KeyListener, ActionListener {
	
	
	//COLORS
	
	public static final Color COLOR_FG = new Color(DessyConfig.COLOR_FG);
	public static final Color COLOR_BG = new Color(DessyConfig.COLOR_BG);
	
	public static final Color COLOR_HI_FG = new Color(DessyConfig.COLOR_HI_FG);
	public static final Color COLOR_HI_BG = new Color(DessyConfig.COLOR_HI_BG);
	
	public static final Color COLOR_BD = new Color(DessyConfig.COLOR_BD);
	public static final Color COLOR_HI_BD = new Color(DessyConfig.COLOR_HI_BD);
	
	private DessyClientFunctions client = null;
	
	private int selectedTab = 0; //0: first tab, 1...n, tab n
	
	private int fHeight = -1; //font height in pixels (must remain constant)
	
	public void setListener(SyncMonitor listener) {
		for (int i=0; i<DessyClientFunctions.tabsById.size(); i++) {
			SearchLocation t = DessyClientFunctions.tabsById.get(i);
			if (t != null)
				t.setListener(listener);
		}
	}
	
	private boolean focused = false;
	
	private boolean interactive = true;
	
	private int w = 0; //max width (constrained by size set manually in container for instance)
	private int h = 0; //max height
	
	private int vpw = 0; //viewport width (constrained by size of the userspace)
	private int vph = 0; //viewport height
	
	private Button browseCommand = new Button("Browse");
	private Button syncCommand = new Button("Synchronize selected");
	private Button syncAllCommand = new Button("Synchronize All");
	private Button upCommand = new Button("Up");
	
	public void setSize(int w, int h) { //TODO: decide if it is useful or even turn it into real setMaxSize
		super.setSize(w,h);
		this.w = w;
		this.h = h;
	}
	
	public void setSize(Dimension d) {
		setSize(d.width, d.height);
	}
	
	//additional settings of browser's look
	public static final int SPACING_PIXELS = 3;
	public static final int INDENT_PIXELS = 3; //space to beginning of the files' icon and to overlap with label for selected files
	public static final int ROUND_XY = 6; //rounded corners
	public static final int ICON_VOFFSET = 4; //icon vertical offset

	public static final int TEXT_INDENT = 10; //space from beginning of the icon to beginning of the file name

	public static final int MIN_LINES = 2; //minimum required height
	public static final int CONTENTLINE_HEIGHT = 24; //height of line with path
	public static final int CONTENT_WIDTH = 300; //minimum required width for the panel
	public static final int PREF_LINES = 6; //default height of panel
	
	private boolean reading = false;
	
	protected boolean traverse(int dir, int vw, int vh, int[] currVisRect) {
		// dir 0: traversal into the browser; 1 and 2: vertical; 3 and 4: horizontal
		vpw = vw;
		vph = vh;
		// Zero means setSize was never called, so the viewport size becomes the limit.
		if (w == 0)
			w = vpw;
		
		if (h == 0)
			h = vph;
		// Direction 0 only takes focus and keeps it. No tab state is read.
		if (dir == 0) { //we probably just returned back to the browser and we have no shown index yet
			focused = true;
			return true;
		}
		int selectedIndex = -1;
		int firstShown = 0;
		SearchLocation t = null;
		// Only directions 0, 3 and 4 reach here. Focus is given up when selectedTab is out of
		// range or its entry is null.
		if (dir != 1 && dir != 2) {
			if (DessyClientFunctions.tabsById.size() > selectedTab && DessyClientFunctions.tabsById.get(selectedTab) != null) {
				t = DessyClientFunctions.tabsById.get(selectedTab);
				if (focused) {
					selectedIndex = t.getSelectedIndex();
					firstShown = t.getFirstShown();
				} else {
					// Without focus, the tab is reset to no selection (-1) with the first row on
					// top.
					t.setSelectedIndex(selectedIndex);
					t.setFirstShown(firstShown);
				}
			} else {
				return false;
			}
		}
		if (!focused) {
			
			// A horizontal move into an unfocused browser takes focus.
			if (dir == 3 || dir == 4) {
				focused = true;
				return true;
			}
		}
		
		// Vertical moves, and horizontal moves while focused, repaint and give focus up.
		boolean retval = false; //do not keep the focus
		invalidate();
		repaint();
		return retval;
	}
	
	private boolean nextTab() {
		// Keeps selectedTab within 0..size-1. At the last tab it returns false and nothing
		// changes.
		if (selectedTab + 1 < DessyClientFunctions.tabsById.size()) {
			selectedTab++;
			return true;
		}
		return false;
	}
	
	private boolean previousTab() {
		if (selectedTab > 0) {
			selectedTab--;
			return true;
		}
		return false;
	}
	
	protected void contentsChanged() {
		repaint();
	}
	
	protected void traverseOut() {
		focused = false;
		invalidate();
		repaint();
	}
	
	public TabbedBrowser(String label, DessyClientFunctions client) {
		super();
		setLayout(new GridBagLayout());
		GridBagConstraints gb = new GridBagConstraints();
		// The label takes a whole row. The buttons follow two per row, as RELATIVE then REMAINDER.
		gb.gridwidth = GridBagConstraints.REMAINDER;
		add(new Label(label), gb);
		addCommands();
		this.client = client;
	}
	
	private void addCommands() {
		GridBagConstraints gb = new GridBagConstraints();
		
		gb.gridwidth = GridBagConstraints.RELATIVE;
		add(browseCommand, gb);
		gb.gridwidth = GridBagConstraints.REMAINDER;
		add(syncCommand, gb);

		gb.gridwidth = GridBagConstraints.RELATIVE;
		add(syncAllCommand, gb);
		gb.gridwidth = GridBagConstraints.REMAINDER;
		add(upCommand, gb);
		addKeyListener(this); //This ensures keyevents on this level are passed to us
		// A clicked button keeps the keyboard focus, so it hands its keys on too.
		for (Button b : new Button[] {browseCommand, syncCommand, syncAllCommand, upCommand}) {
			b.addActionListener(this);
			b.addKeyListener(this);
		}
	}
	
	/**
	 * Synchronized because callers may switch the reading state from threads other than the
	 * painting one.
	 */
	public synchronized void setReading(boolean b) {
		reading = b;
		invalidate();
		repaint();
	}
	
	/**
	 * Every tab's selection goes back to row 0.
	 */
	public void initFocus() {
		focused = true;
		for (int i=0; i<DessyClientFunctions.tabsById.size(); i++) {
			SearchLocation t = DessyClientFunctions.tabsById.get(i);
			if (t != null)
				t.setSelectedIndex(0);
		}
	}
	
	public void setInteractive(boolean interactive) { this.interactive = interactive; }
	protected int getMinContentHeight() {
		return MIN_LINES * CONTENTLINE_HEIGHT;
	}
	
	protected int getMinContentWidth() {
		return CONTENT_WIDTH;
	}
	
	protected int getPrefContentHeight(int availableWidth) {
		return 142;
	}
	
	protected int getPrefContentWidth(int availableHeight) {
		return 2 * CONTENT_WIDTH;
	}
	
	private void waitScreen(String msg, Graphics g, int w, int h) {
		Font z = g.getFont().deriveFont(Font.BOLD,24);
		g.setColor(focused ? this.COLOR_HI_BD : this.COLOR_BD);
		// Box starts 10 px left of the text and is 20 px wider. It is twice the font height tall,
		// with its top one font height above the baseline.
		g.fillRoundRect(w/4 - 10,h/2 - g.getFontMetrics(z).getHeight(), g.getFontMetrics(z).stringWidth(msg) + 20, + g.getFontMetrics(z).getHeight() * 2, 20, 20);
		g.setColor(focused ? this.COLOR_HI_FG : this.COLOR_FG);
		g.setFont(z);
		g.drawString(msg,w/4,h/2);
		g.setFont(f);
	}
	
	
	
	private void paintFile(String text, Graphics g, int y, int fullWidth, Color fg, Color bg, boolean file) {
		g.setColor(bg);
		g.fillRoundRect(0, y, fullWidth, fHeight, ROUND_XY * 2 / 3, ROUND_XY * 2 / 3);
		// Icon takes the larger of 70% of the row and the row minus both indents. For example,
		// fHeight = 14 gives max(9, 8) = 9, with a (14 - 9) / 2 = 2 px inset.
		int iconHeight = Math.max((int)(fHeight * 0.7),fHeight - 2 * INDENT_PIXELS);
		int iconVInsets = (fHeight - iconHeight) / 2;
		int iconHOff = INDENT_PIXELS; //left margin
		int iconWidth = 8; //icon width in pixels, sorry no option for you for folder to have greater width
		
		int iconVOff = y + iconVInsets;
		if (file) {
			g.setColor(fg);
			g.drawRect(iconHOff, iconVOff, iconWidth, iconHeight);
			
			g.setColor(bg);
			// Clears a strip at the top left of the page so the lines below draw a folded corner.
			g.fillRect(iconHOff, iconVOff, iconWidth - 6, 2);
			
			g.setColor(fg);
			g.drawLine(iconHOff, iconVOff + 2, iconHOff + iconWidth - 6, iconVOff);
			g.drawLine(iconHOff, iconVOff + 2, iconHOff + iconWidth - 6, iconVOff + 2);
			g.drawLine(iconHOff + 2, iconVOff,iconHOff + iconWidth - 6, iconVOff + 2);
			
			iconVOff += 2;
			//text lines of the page below the folded corner
			for (int i = iconVOff; i < iconHeight; i+= 2)
				g.drawLine(iconHOff + 2, i,iconHOff + iconWidth - 2, i);
		} else {
			g.setColor(fg);
			// Folder body starts one inset lower. A half-width tab fills the gap above it.
			g.fillRect(iconHOff, iconVOff + iconVInsets, iconWidth, iconHeight - iconVInsets);
			g.fillRect(iconHOff, iconVOff, iconWidth / 2, iconVInsets);	
				
		}
		
		g.drawString(text, INDENT_PIXELS + TEXT_INDENT, y + g.getFontMetrics().getAscent());
	}
	
	//paints scrollBar on the right side
	private void paintScrollBar(Graphics g, int w, int h, int screensize) {
		SearchLocation t = DessyClientFunctions.tabsById.get(selectedTab);
		if (t == null)
			return;
		
		int length =  t.getLength();
		int firstShown = t.getFirstShown();
		int ph = length * CONTENTLINE_HEIGHT; //pixel height
		// No bar is drawn when all rows fit. For example, 5 rows need 5 * 24 = 120 px.
		if (h >= ph)
			return; //we don't paint a bar
		int bar_origin = SPACING_PIXELS;
		int bar_height = h - SPACING_PIXELS * 2;
		g.setColor(COLOR_BD);
		g.fillRect(w - INDENT_PIXELS, bar_origin, INDENT_PIXELS, bar_height);
		
		// Avoids dividing by zero below.
		if (length == 0)
			return;
		
		//position mover a bit below top of the scrollbar
		int mover_origin = bar_origin + (int)((firstShown * 1.0 / (length * 1.0)) * bar_height);
		//the mover's size
		int mover_height = Math.max((int)((screensize * 1.0 / (length * 1.0)) * bar_height), 4);
		//bar's mover
		g.setColor(COLOR_HI_BD);
		g.fillRoundRect(w - INDENT_PIXELS + 1, mover_origin, INDENT_PIXELS - 1, mover_height, ROUND_XY/ 6, ROUND_XY / 6);
	}
		
	private Font f;
	public void paint(Graphics g) { paint(g, getWidth(), getHeight()); }
	protected void paint(Graphics g, int w, int h) {
		
		// Falls back to the paint size when traverse has not supplied a viewport yet.
		if (vpw == 0)
			vpw = w;
		if (vph == 0)
			vph = h;
		
		// Stored limits only ever shrink. The painted area is the smallest of the limits, the
		// paint size and the viewport.
		this.w = Math.min(this.w, w);
		this.h = Math.min(this.h, h);
		w = Math.min(this.w, vpw);
		h = Math.min(this.h, vph);
		int fullWidth = w - 2 * SPACING_PIXELS; //width without the scroll bar
		
		//vpw and w obviously should not be very different, either should h and vph
		if (f == null) {
			// Remembered from the first paint so waitScreen can restore it after switching to bold
			// 24.
			f = g.getFont();
		}
		g.setColor(COLOR_BG);
		g.fillRect(0, 0, w, h);
		if (reading) {
			waitScreen("Reading...", g, w, h);
			return;
		}
		
		// Measured once at the first paint that is not "Reading...", then kept for all layout
		// maths.
		if (fHeight == -1)
			fHeight = g.getFontMetrics().getHeight();
		
		// Rows that fit, counted from 0. One pixel is added per row, and one row is kept back. For
		// example, h = 150 and fHeight = 14 give 150 / 15 - 1 = 9.
		int screensize = h / (fHeight + 1) - 1; //0 based
		
		int height_origin = 0;

		
		//Draw tabs
		paintTabs(g, height_origin, fullWidth);
		
    	//Draw path bar
		g.setColor(COLOR_BD);
		g.drawRect(0, fHeight, w, h);
		height_origin += fHeight + SPACING_PIXELS;
		
		SearchLocation t = DessyClientFunctions.tabsById.get(selectedTab);
		if (t == null || t.isEmpty()) {

			g.setColor(COLOR_BD);
			g.fillRoundRect(INDENT_PIXELS, height_origin, fullWidth, fHeight, 4,4);
			g.setColor(COLOR_FG);
			g.drawString("No entries", INDENT_PIXELS + TEXT_INDENT, height_origin + g.getFontMetrics().getAscent());
			return;
		}
		//draw directories
		
		int firstShown = t.getFirstShown();
		int i = 0;
		List<String> dirs = t.getDirs();
		int selIndex = t.getSelectedIndex();
		// Rows are numbered with directories first and files after them, so file j is row i + j.
		// When this loop runs to the end, i equals dirs.size().
		for (; i < dirs.size(); i++) { //dirs
			if (i >= firstShown) {
				if (i > firstShown) //first file shouldn't increase offset
					height_origin += fHeight + SPACING_PIXELS; //start y of next file
				Color bg = ((i == selIndex) ? this.COLOR_HI_BD : this.COLOR_BD);
				Color fg = ((i == selIndex) ? this.COLOR_HI_FG : this.COLOR_FG);
				String name = t.getName(dirs.get(i));
				paintFile(name, g, height_origin, fullWidth, fg, bg, false);
				// Stops once screensize rows have been painted, counting from firstShown.
				if (i + 1 == screensize + firstShown)
					break;
			}
		}
		//draw files
		List<String> files = t.getFiles();
		for (int j = 0; j < files.size(); j++) {
			if (i + j >= firstShown) {
				// A file row moves down when it is not the first shown row, or when a directory
				// row was already painted above it.
				if ((i + j > firstShown) || ((dirs.size() - 1) >= firstShown)) //first file shouldn't increase offset
					height_origin += fHeight + SPACING_PIXELS; //start y of next file
				Color bg = (((i + j) == selIndex) ? this.COLOR_HI_BD : this.COLOR_BD);
				Color fg = (((i + j) == selIndex) ? this.COLOR_HI_FG : this.COLOR_FG);
				
				String name = t.getName(files.get(j));
				paintFile(name, g, height_origin, fullWidth, fg, bg, true);
				if (i + j + 1 == screensize + firstShown)
					break;
			}
		}

		
		paintScrollBar(g, w, h, screensize);
	}
	//painting of tabs
	private void paintTabs(Graphics g, int height_origin, int fullWidth) {
		
		if (client == null || DessyClientFunctions.tabsById == null || DessyClientFunctions.tabsById.size() == 0)
			return; //no labels
		
		String[] titles = new String[DessyClientFunctions.tabsById.size()];
		for (int i=0; i<titles.length; i++) {
			SearchLocation t = DessyClientFunctions.tabsById.get(i);
			titles[i] = t == null ? "" : t.getTitle(); //a null tab keeps its place, untitled
		}
		
		FontMetrics def = g.getFontMetrics();
		int tabsize =  titles.length;
		int[] widths = new int[titles.length];
		int totalWidth = 0;
		double loWidth = def.stringWidth("Local");
		
		for (int i=0; i<titles.length; i++) {
			widths[i] = def.stringWidth(titles[i]);
			totalWidth += widths[i];
		}
		//zkrati jmena, pokud je vic tabu nez by se tu melo vejit
		if (totalWidth + ROUND_XY * tabsize > w) {
			for (int i=0; i<titles.length; i++) {
				double ratio = widths[i] / loWidth;
				if (ratio > 1) {
					widths[i] = (int)(widths[i] / ratio);
					if (titles[i].length() > 7) //shorten label if necessary
						titles[i] = titles[i].substring(0,7) + "...";
				}
			}
		}
		
		g.setColor(COLOR_BD);
		int drawOffset = SPACING_PIXELS; //initial offset
		for (int i=0; i<tabsize; i++) {
			
			
			int tabWidth = def.stringWidth(titles[i]) + ROUND_XY;
			if (selectedTab == i)
				g.fillRoundRect(drawOffset, height_origin, tabWidth, fHeight, ROUND_XY,ROUND_XY);
			else
				g.drawRoundRect(drawOffset, height_origin, tabWidth, fHeight, ROUND_XY,ROUND_XY);
			drawOffset += tabWidth;
		}
		
		g.setColor(COLOR_FG);
		// Labels start ROUND_XY in, boxes start SPACING_PIXELS in. Both advance by stringWidth +
		// ROUND_XY, so each label stays inside its box.
		drawOffset = ROUND_XY; //initial offset of the first label
		for (String title : titles) {
			g.drawString(title, drawOffset, height_origin + def.getAscent());
			drawOffset += def.stringWidth(title) + ROUND_XY;
		}
	}
			
		
	public void browseUp() {
		
		// browseUpBlocking runs on its own thread so the key or button handler returns at once.
		// selectedTab is read when the thread runs.
		new Thread() {
			public void run() {
				if (DessyClientFunctions.tabsById.get(selectedTab) != null) {
					
					DessyClientFunctions.tabsById.get(selectedTab).browseUpBlocking(); //TabbedBrowser will navigate up
					contentsChanged();
				}
			}}.start();
	}
	
	@Override
	public void keyPressed(KeyEvent arg0) {
		String kt;
		
		kt = KeyEvent.getKeyText(arg0.getKeyCode());
		// Key events are ignored while not interactive. Keys other than the three mapped ones are
		// only logged.
		if (!interactive)
			return;
		
		if (kt.equals("Backspace")) {
			browseUp();
		} else if (kt.equals("Left")) {
			previousTab();
			contentsChanged();
		} else if (kt.equals("Right")) {
			nextTab();
			contentsChanged();
		} else {
			Log.info("Unmapped key: " + kt);
		}

	}

	@Override
	public void keyReleased(KeyEvent arg0) {

	}

	@Override
	public void keyTyped(KeyEvent arg0) {

	}
	
	//Commands handling
	public void actionPerformed(ActionEvent e) {
		Object cmd = e.getSource();
		SearchLocation t = DessyClientFunctions.tabsById.get(selectedTab);
		if (!interactive || t == null)
			return;
		if (cmd == syncCommand) {
			t.syncFiles();
		} else if (cmd == syncAllCommand){
			t.syncAll();
		} else if (cmd == browseCommand) {
			// selectFile is passed to ConcurrencyEngine instead of running in the handler. The
			// view repaints only when it returns true.
			ConcurrencyEngine.execute(new Runnable() {
				public void run() {
					if (t.selectFile())
						contentsChanged();
				}
			});
		} else if (cmd == upCommand) {
			browseUp();
		}
	}
}
