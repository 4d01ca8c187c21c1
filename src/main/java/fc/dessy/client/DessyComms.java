package fc.dessy.client;

import fc.util.Pair;
import fc.util.connection.MessageConnection;
import java.io.IOException;

/** Placeholder: not written yet. */
public class DessyComms {

    public DessyComms() {
        throw new UnsupportedOperationException("missing: DessyComms.<init>");
    }

    public String address;

    public boolean connected;

    public String port;

    public MessageConnection remote;

    public String augmentUid(String p0) {
        throw new UnsupportedOperationException("missing: DessyComms.augmentUid");
    }

    public boolean connect() {
        throw new UnsupportedOperationException("missing: DessyComms.connect");
    }

    public void disconnect() {
        throw new UnsupportedOperationException("missing: DessyComms.disconnect");
    }

    public String getAddress() {
        throw new UnsupportedOperationException("missing: DessyComms.getAddress");
    }

    public String getContext() {
        throw new UnsupportedOperationException("missing: DessyComms.getContext");
    }

    public String getLink(String p0) {
        throw new UnsupportedOperationException("missing: DessyComms.getLink");
    }

    public String getPort() {
        throw new UnsupportedOperationException("missing: DessyComms.getPort");
    }

    public boolean isConnected() {
        throw new UnsupportedOperationException("missing: DessyComms.isConnected");
    }

    public Pair<Integer, String> readdir(String p0) {
        throw new UnsupportedOperationException("missing: DessyComms.readdir");
    }

    public String receive() throws IOException {
        throw new UnsupportedOperationException("missing: DessyComms.receive");
    }

    public byte[] receiveBytes() throws IOException {
        throw new UnsupportedOperationException("missing: DessyComms.receiveBytes");
    }

    public void send(String p0) {
        throw new UnsupportedOperationException("missing: DessyComms.send");
    }

    public void setAddress(String p0) {
        throw new UnsupportedOperationException("missing: DessyComms.setAddress");
    }

    public void setPort(String p0) {
        throw new UnsupportedOperationException("missing: DessyComms.setPort");
    }

    public boolean tagFile(String p0, String p1) {
        throw new UnsupportedOperationException("missing: DessyComms.tagFile");
    }
}
