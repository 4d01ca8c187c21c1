/*
 * The Dessy desktop window in SWT. main builds the shell with createSShell, runs the event loop
 * until the shell is disposed, then ends the process. createSShell lays out the search bar, the
 * adapter's tables and the status line, in that order, and hands every menu action to
 * DessyGuiAdapter. ask runs a nested event loop for its modal dialog. setStatus lets other threads
 * reach the status label through the display.
 */
package fc.dessy.client;

import fc.dessy.client.location.RemoteLocation;
import fc.util.dessy.ConcurrencyEngine;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The Dessy desktop window: a search field (Enter searches every location), the adapter's
 * result and metadata tables, menus for the adapter's actions and a status line. The local
 * instance runs in this process (DessyClientFunctions.initialize).
 */
public class DessyGui {

	/**
	 * Shared by main, setStatus and ask; it is null until main runs, so setStatus does nothing
	 * before that.
	 */
	public static Display display;

	/**
	 * Always the Shell made in createSShell; main and ask cast it back.
	 */
	public Composite sShell;

	Text search;

	private Label status;

	DessyGuiAdapter adapter;

	public static void main(String[] args) {
		display = Display.getDefault();
		DessyGui gui = new DessyGui();
		gui.createSShell();
		((Shell) gui.sShell).open();
		// readAndDispatch returns false when no event is waiting, and sleep then waits for the
		// next one. Quit closes the shell, which disposes it and ends the loop.
		while (!gui.sShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		// The local instance's threads (indexing, servers) end with the window.
		System.exit(0);
	}

	/** Shows s on the status line; callable from any thread. */
	public void setStatus(final String s) {
		// asyncExec cannot be used before main sets the display or after it is disposed, so the
		// text is dropped then.
		if (display == null || display.isDisposed()) {
			return;
		}
		display.asyncExec(new Runnable() {
			public void run() {
				// The runnable runs later on the UI thread, and the window may have closed in
				// between.
				if (status != null && !status.isDisposed()) {
					status.setText(s == null ? "" : s);
				}
			}
		});
	}

	void createSShell() {
		final Shell shell = new Shell(display);
		sShell = shell;
		shell.setText("Dessy");
		shell.setLayout(new GridLayout());

		Composite bar = new Composite(shell, SWT.NONE);
		GridLayout barLayout = new GridLayout(2, false);
		barLayout.marginWidth = 0;
		barLayout.marginHeight = 0;
		bar.setLayout(barLayout);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		search = new Text(bar, SWT.SINGLE | SWT.BORDER);
		search.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// One listener serves both Enter in the single-line field (DefaultSelection) and the
		// button.
		Listener doSearch = new Listener() {
			public void handleEvent(Event event) {
				adapter.doSearch(search.getText());
			}
		};
		search.addListener(SWT.DefaultSelection, doSearch);
		Button go = new Button(bar, SWT.PUSH);
		go.setText("Search");
		go.addListener(SWT.Selection, doSearch);

		// The tables, below the search field; this also starts the local instance.
		adapter = new DessyGuiAdapter(this);

		// GridLayout places children in creation order, so the label is made after the adapter to
		// sit below its tables.
		status = new Label(shell, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Menu menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);

		Menu dessy = submenu(menuBar, "&Dessy");
		item(dessy, "&Connect to endpoint...", new Listener() {
			public void handleEvent(Event event) {
				// The saved endpoints are offered, and ask preselects the last one.
				String url = ask("Connect", "Endpoint (host or host:port):", adapter.getEndpoints());
				if (url == null || url.length() == 0) {
					return;
				}
				setStatus("Connecting to " + url);
				// connect runs inside this handler on the UI thread, so the window stays frozen
				// until it returns. The endpoint is saved only when the connection succeeds.
				if (adapter.connect(url)) {
					adapter.saveEndpoint(url);
					setStatus("Connected to " + url);
				} else {
					setStatus("Could not connect to " + url);
				}
			}
		});
		item(dessy, "Sync &with endpoint...", new Listener() {
			public void handleEvent(Event event) {
				List<String> connected = new ArrayList<String>();
				// Only RemoteLocation tabs are offered, which leaves out the Local and Google
				// tabs.
				for (String e : DessyClientFunctions.tabsByEndpoint.keySet()) {
					if (DessyClientFunctions.tabsByEndpoint.get(e) instanceof RemoteLocation) {
						connected.add(e);
					}
				}
				final String endpoint = ask("Sync with endpoint", "Bring every file of:",
						connected.toArray(new String[connected.size()]));
				if (endpoint == null || endpoint.length() == 0) {
					return;
				}
				setStatus("Synchronizing with " + endpoint);
				// syncWith goes to ConcurrencyEngine instead of running in this handler, and
				// nothing here updates the status when it ends.
				ConcurrencyEngine.execute(new Runnable() {
					public void run() {
						adapter.syncWith(endpoint);
					}
				});
			}
		});
		new MenuItem(dessy, SWT.SEPARATOR);
		item(dessy, "&Quit", new Listener() {
			public void handleEvent(Event event) {
				shell.close();
			}
		});

		Menu files = submenu(menuBar, "&Files");
		item(files, "&Tag selected...", new Listener() {
			public void handleEvent(Event event) {
				// A tag has no preset choices, so the combo starts empty.
				String tag = ask("Tag selected", "Tag (word or property:word):", new String[0]);
				if (tag != null && tag.length() > 0) {
					setStatus(adapter.tagFiles(tag) ? "Tagged with " + tag : "Nothing tagged with " + tag);
				}
			}
		});
		item(files, "&Synchronize selected", new Listener() {
			public void handleEvent(Event event) {
				adapter.syncFiles();
			}
		});
		item(files, "Synchronize &all", new Listener() {
			public void handleEvent(Event event) {
				adapter.syncAll();
			}
		});

		Menu view = submenu(menuBar, "&View");
		final MenuItem metadata = new MenuItem(view, SWT.PUSH);
		// The text assumes the metadata table starts out shown.
		metadata.setText("Hide metadata");
		metadata.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				adapter.toggleMetadata(metadata);
				// Laying out all descendants again lets the tables take up the space that toggling
				// changed.
				shell.layout(true, true);
			}
		});

		shell.setSize(800, 500);
		search.setFocus();
	}

	private static Menu submenu(Menu bar, String text) {
		MenuItem header = new MenuItem(bar, SWT.CASCADE);
		header.setText(text);
		Menu menu = new Menu(header);
		header.setMenu(menu);
		return menu;
	}

	private static MenuItem item(Menu menu, String text, Listener action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, action);
		return item;
	}

	/**
	 * A modal dialog asking for one line, offering choices; the text entered, or null when
	 * cancelled.
	 */
	private String ask(String title, String prompt, String[] choices) {
		// APPLICATION_MODAL blocks input to the main window while the dialog is open.
		final Shell dialog = new Shell((Shell) sShell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setText(title);
		dialog.setLayout(new GridLayout(2, true));
		Label label = new Label(dialog, SWT.NONE);
		label.setText(prompt);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		final Combo input = new Combo(dialog, SWT.DROP_DOWN);
		input.setItems(choices);
		if (choices.length > 0) {
			input.select(choices.length - 1);
		}
		GridData wide = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		wide.widthHint = 300;
		input.setLayoutData(wide);
		// An array so the listener can set it. It stays null on Cancel or when the dialog is
		// closed from its title bar, and the caller gets that null.
		final String[] answer = new String[1];
		Button ok = new Button(dialog, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button cancel = new Button(dialog, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Listener accept = new Listener() {
			public void handleEvent(Event event) {
				// Trimmed text can be "", so callers check its length as well as null.
				answer[0] = input.getText().trim();
				dialog.close();
			}
		};
		ok.addListener(SWT.Selection, accept);
		input.addListener(SWT.DefaultSelection, accept);
		cancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				dialog.close();
			}
		});
		dialog.setDefaultButton(ok);
		dialog.pack();
		dialog.open();
		// ask does not return until the dialog is disposed, and events keep being dispatched in
		// the meantime.
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return answer[0];
	}
}
