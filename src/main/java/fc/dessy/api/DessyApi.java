package fc.dessy.api;

import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.SyncMonitor;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/** Placeholder: not written yet. */
public class DessyApi {

    public static void addLiveQuery(String p0, LiveQuerySupport p1) {
        throw new UnsupportedOperationException("missing: DessyApi.addLiveQuery");
    }

    public static void fileChanged(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: DessyApi.fileChanged");
    }

    public static void fileRemoved(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: DessyApi.fileRemoved");
    }

    public static Set<String> getEntries(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: DessyApi.getEntries");
    }

    public static String getMetadata(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: DessyApi.getMetadata");
    }

    public static SyxawFile getResult(SyxawFile p0, String p1) {
        throw new UnsupportedOperationException("missing: DessyApi.getResult");
    }

    public static List<SyxawFile> getResults(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: DessyApi.getResults");
    }

    public static InputStream openMetadata(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: DessyApi.openMetadata");
    }

    public static List<SyxawFile> readdirSyxaw(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: DessyApi.readdirSyxaw");
    }

    public static void syncFiles(SyxawFile p0, SyncMonitor p1) {
        throw new UnsupportedOperationException("missing: DessyApi.syncFiles");
    }

    public static void syncFiles(List<SyxawFile> p0, SyncMonitor p1) {
        throw new UnsupportedOperationException("missing: DessyApi.syncFiles");
    }

    public static void tag(SyxawFile p0, String p1, String p2) {
        throw new UnsupportedOperationException("missing: DessyApi.tag");
    }

    public static void untag(SyxawFile p0, String p1) {
        throw new UnsupportedOperationException("missing: DessyApi.untag");
    }

    public static void updateLiveQueries() {
        throw new UnsupportedOperationException("missing: DessyApi.updateLiveQueries");
    }
}
