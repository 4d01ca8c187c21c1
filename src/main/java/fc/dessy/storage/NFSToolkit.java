package fc.dessy.storage;

import java.io.File;

/** Placeholder: not written yet. */
public class NFSToolkit {

    public static File FWDB;

    public static File QDB;

    public static File VDDB;
}
