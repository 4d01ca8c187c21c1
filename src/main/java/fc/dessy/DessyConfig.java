/*
 * Reads Dessy's settings from system properties once, when the class loads, into static fields,
 * then its static block calls fixLinuxPath and fills in storage, logging and delta properties for
 * the underlying file system layer. Java runs the field initializers before the static block
 * because they come first in the source, so none of these fields sees the values the block sets.
 * Any first access to a field, such as DessyMain reading NOSYXRUNNER, triggers this whole
 * sequence.
 */
package fc.dessy;

import fc.dessy.lang.DateLib;
import fc.util.SystemProperties;

import java.io.File;
import java.util.Calendar;

public class DessyConfig {
	public static final boolean POLL_ROOT_FOR_NEW_FILES =
		SystemProperties.getBooleanProperty(Translations.PROPERTY_POLL_ROOT_FOR_NEW_FILES);
	public static final boolean CACHE =
		SystemProperties.getBooleanProperty(Translations.PROPERTY_CACHE);
	public static final boolean CACHE_RESULTS =
		SystemProperties.getBooleanProperty(Translations.PROPERTY_CACHE_RESULTS);
	public static final int CACHE_SIZE =
		SystemProperties.getIntProperty(Translations.PROPERTY_CACHE_SIZE, 8);
	public static final boolean EXPERIMENT_MODE =
		SystemProperties.getBooleanProperty(Translations.PROPERTY_EXPERIMENT_MODE);
	public static final String FUSE =
		SystemProperties.getProperty(Translations.PROPERTY_FUSE);
	public static final boolean FUSE_DEBUG =
		SystemProperties.getBooleanProperty(Translations.PROPERTY_FUSE_DEBUG);
	public static final int COLOR_FG =
		SystemProperties.getIntProperty(Translations.PROPERTY_COLOR_FG, 16, 0xffffff);
	public static final int COLOR_BG =
		SystemProperties.getIntProperty(Translations.PROPERTY_COLOR_BG, 16, 0x272027);
	public static final int COLOR_HI_FG =
		SystemProperties.getIntProperty(Translations.PROPERTY_COLOR_HI_FG, 16, 0x272027);
	public static final int COLOR_HI_BG =
		SystemProperties.getIntProperty(Translations.PROPERTY_COLOR_HI_BG, 16, 0xffffff);
	public static final int COLOR_BD =
		SystemProperties.getIntProperty(Translations.PROPERTY_COLOR_BD, 16, 0x756e75);
	public static final int COLOR_HI_BD =
		SystemProperties.getIntProperty(Translations.PROPERTY_COLOR_HI_BD, 16, 0xbbaabb);
	
	public static final String INDEX = 
		SystemProperties.getProperty(Translations.PROPERTY_INDEX, "fc.dessy.index.IntDbIndex");
	/**
	 * Left non-final, like INDEX_BLOOM_REMOTE, INDEX_NOSYNC and INDEX_STOPWORDS, so other code can
	 * change it after load; its default is passed as the string "false".
	 */
	public static boolean INDEX_BLOOM = 
		SystemProperties.getBooleanProperty(Translations.PROPERTY_INDEX_BLOOM, "false");
	public static boolean INDEX_BLOOM_REMOTE = 
		SystemProperties.getBooleanProperty(Translations.PROPERTY_INDEX_BLOOM_REMOTE, "false");
	public static final int INDEX_BLOOM_SIZE = 
		SystemProperties.getIntProperty(Translations.PROPERTY_INDEX_BLOOM_SIZE, 512*1024);
	public static final int INDEX_BLOOM_ELEMENTS = 
		SystemProperties.getIntProperty(Translations.PROPERTY_INDEX_BLOOM_ELEMENTS, 50000);
	public static final boolean INDEX_DEBUG = 
		SystemProperties.getBooleanProperty(Translations.PROPERTY_INDEX_DEBUG);
	public static boolean INDEX_NOSYNC =
		SystemProperties.getBooleanProperty(Translations.PROPERTY_INDEX_NOSYNC);
	public static final boolean INDEX_STEM = 
		SystemProperties.getBooleanProperty(Translations.PROPERTY_INDEX_STEM, "true");
	public static boolean INDEX_STOPWORDS =
		SystemProperties.getBooleanProperty(Translations.PROPERTY_INDEX_STOPWORDS,
				"true");
	public static final boolean INDEXING_CRAWL = 
		SystemProperties.getBooleanProperty(Translations.PROPERTY_INDEXING_CRAWL);
	public static final long INDEXING_CRAWLING_INTERVAL = 
		SystemProperties.getLongProperty(Translations.PROPERTY_INDEXING_CRAWLING_INTERVAL);
	public static final boolean INDEXING_WORDLIMIT = 
		SystemProperties.getBooleanProperty(Translations.PROPERTY_INDEXING_WORDLIMIT);
	public static final boolean INDEXING_LOGGING = 
		SystemProperties.getBooleanProperty(Translations.PROPERTY_INDEXING_LOGGING);
	public static final String INDEXING_PROBABILISTIC = 
		SystemProperties.getProperty(Translations.PROPERTY_INDEXING_PROBABILISTIC);
	public static final String LINK =
		SystemProperties.getProperty(Translations.PROPERTY_LINK);
	public static final boolean NOSYXRUNNER =
		SystemProperties.getBooleanProperty(Translations.PROPERTY_NOSYXRUNNER);
	public static final String RANK_METHOD =
		SystemProperties.getProperty(Translations.PROPERTY_RANK_METHOD);
	/**
	 * Defaults to "secure", which DessyMain maps to the secure remote API on port 8889.
	 */
	public static final String REMOTE =
		SystemProperties.getProperty(Translations.PROPERTY_REMOTE, "secure");
	public static final String STORAGE_DB =
		SystemProperties.getProperty(Translations.PROPERTY_STORAGE_DB,
		"fc.util.bytedb.SdbmByteDb");
	
	static {
		// Set syxaw properties
		final String os = SystemProperties.getProperty("os.name");
		
		// Runs first so that a "user.dir" moved next to the class path file is the directory the
		// Linux log path below is built from.
		PlatformSpecificFeatures.fixLinuxPath();
		
		// Set properties programmatically - we could do this from properties too
		SystemProperties.setProperty("syxaw.storageprovider", 
				"fc.dessy.storage.NFSStorageProvider");
		

		// Only fills a default: an explicitly supplied "fc.log.level" is kept.
		if (SystemProperties.getProperty("fc.log.level") == null)
		    SystemProperties.setProperty("fc.log.level",
		    "DEBUG");

		// The name embeds DateLib.prettify(6, c) with every ':' turned into '-', keeping colons
		// out of the file name.
		if (SystemProperties.getProperty("fc.log.file") == null) {
			final Calendar c = Calendar.getInstance();
			// On Linux the log file is an absolute path under "user.dir"; on any other OS it is a
			// bare relative name.
			if (os.equals("Linux") )
				SystemProperties.setProperty("fc.log.file",
						SystemProperties.getProperty("user.dir")+File.separator+"dessy-log-"+
						DateLib.prettify(6, c).replace(':', '-')+".txt");
			else
				SystemProperties.setProperty("fc.log.file",
						"dessy-log-"+DateLib.prettify(6, c).replace(':', '-')+".txt");
		}

		if (SystemProperties.getProperty("syxaw.loglevel") == null)
		    SystemProperties.setProperty("syxaw.loglevel",
		    "99");
		// Unlike the log settings, this always forces "syxaw.xmldelta" to "false", as getProps in
		// DessyMain does too.
		SystemProperties.setProperty("syxaw.xmldelta", false+"");
	}
}
