package fc.syxaw.storage.hfsbase;

import java.io.File;

/** Placeholder: not written yet. */
public class ServerConfig {

    public static String ROOT_FOLDER;

    public static File ROOT_FOLDER_FILE;

    public static String SYSTEM_FOLDER;

    public static String SYXAW_PREFIX;
}
