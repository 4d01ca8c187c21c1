package fc.syxaw.hierfs;

import fc.syxaw.api.Metadata;
import fc.syxaw.fs.UID;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Placeholder: not written yet. */
public class SyxawFile {

    public boolean canRead() {
        throw new UnsupportedOperationException("missing: SyxawFile.canRead");
    }

    public boolean canWrite() {
        throw new UnsupportedOperationException("missing: SyxawFile.canWrite");
    }

    public boolean createNewFile() throws IOException {
        throw new UnsupportedOperationException("missing: SyxawFile.createNewFile");
    }

    public boolean delete() {
        throw new UnsupportedOperationException("missing: SyxawFile.delete");
    }

    public boolean exists() {
        throw new UnsupportedOperationException("missing: SyxawFile.exists");
    }

    public SyxawFile getChildFile(String p0) {
        throw new UnsupportedOperationException("missing: SyxawFile.getChildFile");
    }

    public Metadata getFullMetadata() throws FileNotFoundException {
        throw new UnsupportedOperationException("missing: SyxawFile.getFullMetadata");
    }

    public InputStream getInputStream() {
        throw new UnsupportedOperationException("missing: SyxawFile.getInputStream");
    }

    public String getLink() {
        throw new UnsupportedOperationException("missing: SyxawFile.getLink");
    }

    public Metadata getMetadata() throws FileNotFoundException {
        throw new UnsupportedOperationException("missing: SyxawFile.getMetadata");
    }

    public String getName() {
        throw new UnsupportedOperationException("missing: SyxawFile.getName");
    }

    public SyxawFile getParentFile() {
        throw new UnsupportedOperationException("missing: SyxawFile.getParentFile");
    }

    public UID getUid() {
        throw new UnsupportedOperationException("missing: SyxawFile.getUid");
    }

    public boolean isDirectory() {
        throw new UnsupportedOperationException("missing: SyxawFile.isDirectory");
    }

    public boolean isFile() {
        throw new UnsupportedOperationException("missing: SyxawFile.isFile");
    }

    public String[] list() {
        throw new UnsupportedOperationException("missing: SyxawFile.list");
    }

    public boolean mkdir() {
        throw new UnsupportedOperationException("missing: SyxawFile.mkdir");
    }

    public boolean renameTo(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: SyxawFile.renameTo");
    }

    public void setLink(String p0, boolean p1, boolean p2, boolean p3, boolean p4) {
        throw new UnsupportedOperationException("missing: SyxawFile.setLink");
    }

    public void setLink(String p0, Integer p1, Boolean p2, Boolean p3, boolean p4, boolean p5) {
        throw new UnsupportedOperationException("missing: SyxawFile.setLink");
    }

    public void setLocal(String p0, boolean p1, boolean p2) {
        throw new UnsupportedOperationException("missing: SyxawFile.setLocal");
    }

    public void sync() throws IOException {
        throw new UnsupportedOperationException("missing: SyxawFile.sync");
    }

    public void sync(boolean p0, boolean p1) throws IOException {
        throw new UnsupportedOperationException("missing: SyxawFile.sync");
    }
}
