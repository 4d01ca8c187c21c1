package fc.dessy.client.location;

import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.SyncMonitor;
import fc.util.midp.ds.bloom.BloomFilter;
import java.io.IOException;
import java.util.List;

/** Placeholder: not written yet. */
public abstract class LocationSkeleton implements SearchLocation {

    public LocationSkeleton() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.<init>");
    }

    public List<String> dirs;

    public List<String> files;

    public BloomFilter filter;

    public int howmany;

    public Object lastSync;

    public long lastSyncStart;

    public SyncMonitor listener;

    public int selectedIndex;

    public boolean createPath(SyxawFile p0, boolean p1) throws IOException {
        throw new UnsupportedOperationException("missing: LocationSkeleton.createPath");
    }

    public int getLength() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.getLength");
    }

    public void setBloomFilter(BloomFilter p0) {
        throw new UnsupportedOperationException("missing: LocationSkeleton.setBloomFilter");
    }

    public void setSelectedIndex(int p0) {
        throw new UnsupportedOperationException("missing: LocationSkeleton.setSelectedIndex");
    }

    public void stateChanged(String p0) {
        throw new UnsupportedOperationException("missing: LocationSkeleton.stateChanged");
    }

    public void syncDone(String p0) {
        throw new UnsupportedOperationException("missing: LocationSkeleton.syncDone");
    }

    public int getId() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.getId");
    }

    public boolean connect(String p0) {
        throw new UnsupportedOperationException("missing: LocationSkeleton.connect");
    }

    public boolean isConnected() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.isConnected");
    }

    public void disconnect() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.disconnect");
    }

    public boolean tagSelected(String p0, String p1) {
        throw new UnsupportedOperationException("missing: LocationSkeleton.tagSelected");
    }

    public void setListener(SyncMonitor p0) {
        throw new UnsupportedOperationException("missing: LocationSkeleton.setListener");
    }

    public void initialize(int p0, String p1) {
        throw new UnsupportedOperationException("missing: LocationSkeleton.initialize");
    }

    public void initialize(String p0) {
        throw new UnsupportedOperationException("missing: LocationSkeleton.initialize");
    }

    public boolean isEmpty() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.isEmpty");
    }

    public boolean selectFile() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.selectFile");
    }

    public String getName(String p0) {
        throw new UnsupportedOperationException("missing: LocationSkeleton.getName");
    }

    public int getSelectedIndex() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.getSelectedIndex");
    }

    public int getFirstShown() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.getFirstShown");
    }

    public void setFirstShown(int p0) {
        throw new UnsupportedOperationException("missing: LocationSkeleton.setFirstShown");
    }

    public boolean nextFile() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.nextFile");
    }

    public boolean previousFile() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.previousFile");
    }

    public List<String> getDirs() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.getDirs");
    }

    public List<String> getFiles() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.getFiles");
    }

    public void syncAll() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.syncAll");
    }

    public void syncFiles() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.syncFiles");
    }

    public void syncMd() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.syncMd");
    }

    public BloomFilter getBloomFilter() {
        throw new UnsupportedOperationException("missing: LocationSkeleton.getBloomFilter");
    }

    public void syncFailed(String p0) {
        throw new UnsupportedOperationException("missing: LocationSkeleton.syncFailed");
    }

    abstract boolean tagFile(String file, String property, String value);
}
