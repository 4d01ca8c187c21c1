package fc.syxaw.tool;

/** Placeholder: not written yet. */
public class RendezvousCLI {

    public static RendezvousCLI getInstance() {
        throw new UnsupportedOperationException("missing: RendezvousCLI.getInstance");
    }

    public void start() {
        throw new UnsupportedOperationException("missing: RendezvousCLI.start");
    }
}
