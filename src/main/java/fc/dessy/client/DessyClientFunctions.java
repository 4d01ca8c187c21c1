package fc.dessy.client;

import fc.dessy.client.location.SearchLocation;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.SyncMonitor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Placeholder: not written yet. */
public class DessyClientFunctions {

    public DessyClientFunctions(DessyGuiAdapter p0) {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.<init>");
    }

    public DessyClientFunctions(String p0, SyncMonitor p1) {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.<init>");
    }

    public static int TAB_LOCAL;

    public ConnectionDb cdb;

    public static Map<String, SearchLocation> tabsByEndpoint;

    public static Map<Integer, SearchLocation> tabsById;

    public void doGoogleSearch(String p0) {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.doGoogleSearch");
    }

    public void doLocalSearch(String p0, ArrayList<String> p1) {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.doLocalSearch");
    }

    public void doRemoteSearch(String p0, String p1, ArrayList<String> p2) {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.doRemoteSearch");
    }

    public static SearchLocation getGoogleBrowser() {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.getGoogleBrowser");
    }

    public static SearchLocation getLocalBrowser() {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.getLocalBrowser");
    }

    public static SearchLocation getRemoteBrowser() {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.getRemoteBrowser");
    }

    public static SearchLocation getRemoteBrowser(String p0) {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.getRemoteBrowser");
    }

    public void initialize() {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.initialize");
    }

    public static boolean newConnection(String p0) {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.newConnection");
    }

    public static void setLink(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.setLink");
    }

    public static void setLinks(List<SyxawFile> p0) {
        throw new UnsupportedOperationException("missing: DessyClientFunctions.setLinks");
    }

    public static class ConnectionDb {
        public String[] getEndpoints() {
            throw new UnsupportedOperationException("missing: ConnectionDb.getEndpoints");
        }
        public void saveEndpoint(String p0) {
            throw new UnsupportedOperationException("missing: ConnectionDb.saveEndpoint");
        }
    }
}
