package fc.dessy.storage;

import fc.syxaw.storage.hfsbase.ServerConfig;

import java.io.File;

/**
 * Where the index keeps its stores: directories in the root's system folder
 * (ServerConfig.ROOT_FOLDER/ServerConfig.SYXAW_PREFIX, the folder DessyMain looks for "qdb" in).
 */
public class NFSToolkit {
	static final File SYSTEM = new File(ServerConfig.ROOT_FOLDER + File.separator + ServerConfig.SYXAW_PREFIX);

	/** "property:wordId" -> the files holding the word. */
	public static File QDB = new File(SYSTEM, "qdb");

	/** "property:" -> the words (ids) found under the property. */
	public static File VDDB = new File(SYSTEM, "vddb");

	/** "fileNumber/property:" -> the words of the file under the property. */
	public static File FWDB = new File(SYSTEM, "fwdb");

	/** Word id -> word (Dictionary's WordDict). */
	static final File WORDS = new File(SYSTEM, "words");

	/** Word -> word id. */
	static final File WORD_IDS = new File(SYSTEM, "wordids");
}
