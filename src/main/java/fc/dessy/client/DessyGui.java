package fc.dessy.client;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/** Placeholder: not written yet. */
public class DessyGui {

    public static Display display;

    public Composite sShell;

    public void setStatus(String p0) {
        throw new UnsupportedOperationException("missing: DessyGui.setStatus");
    }
}
