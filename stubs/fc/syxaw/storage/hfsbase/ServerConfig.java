package fc.syxaw.storage.hfsbase;

import fc.util.SystemProperties;

import java.io.File;

/**
 * Stand-in for the file layer's server configuration (fc.syxaw.storage.hfsbase.ServerConfig).
 * Read once, when the class loads: DessyConfig sets syxaw.rootfolder before this class is first
 * used by the daemon. The root is kept as an absolute, normalized path, so SyxawFile.toString()
 * of the root equals ROOT_FOLDER.
 */
public class ServerConfig {

	/** Root folder of the files: property syxaw.rootfolder, default &lt;user.dir&gt;/image. */
	public static String ROOT_FOLDER = new File(SystemProperties.getProperty("syxaw.rootfolder",
			new File(SystemProperties.getProperty("user.dir"), "image").getPath()))
			.getAbsoluteFile().toPath().normalize().toString();

	public static File ROOT_FOLDER_FILE = new File(ROOT_FOLDER);

	/** Name of the file layer's own folder under the root; never listed as a user file. */
	public static String SYSTEM_FOLDER = ".syxaw";

	public static String SYXAW_PREFIX = SYSTEM_FOLDER;
}
