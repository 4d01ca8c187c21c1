package fc.dessy.querying.plugins;

/** Placeholder: not written yet. */
public class ModificationDatePlugin {

    public ModificationDatePlugin() {
        throw new UnsupportedOperationException("missing: ModificationDatePlugin.<init>");
    }
}
