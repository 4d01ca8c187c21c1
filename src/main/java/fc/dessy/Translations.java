package fc.dessy;

/**
 * Gathers Dessy's shared string constants: system property keys, many built by joining the
 * "fc.dessy." prefix with sub-prefixes, plus log messages, remote call names, HTML markers matched
 * in search result pages, virtual folder prefixes and the network path separator.
 */
public interface Translations {
	public static final String DESSY = "fc.dessy.";
	public static final String BG = "bg";
	public static final String FG = "fg";
	public static final String HI = "hi_";
	/**
	 * Ends with a dot so suffixes join directly: "fc.dessy.gui.color.".
	 */
	public static final String GUI_COLOR = DESSY+"gui."+"color.";
	public static final String INDEXING  = DESSY+"indexing.";
	/**
	 * Spelled out in full; the value equals DESSY+"cache", and PROPERTY_CACHE_RESULTS extends it.
	 */
	public static final String PROPERTY_CACHE = "fc.dessy.cache";
	public static final String PROPERTY_CACHE_RESULTS = "fc.dessy.cache.results";
	public static final String PROPERTY_CACHE_SIZE =
		"fc.dessy.cache.size";
	public static final String PROPERTY_EXPERIMENT_MODE = "fc.dessy.experiment.mode";
	public static final String PROPERTY_FUSE = "fc.dessy.fuse";
	public static final String PROPERTY_FUSE_DEBUG =
		"fc.dessy.fuse.debug";
	/**
	 * With GUI_COLOR this yields "fc.dessy.gui.color.fg"; the HI variants insert "hi_", giving
	 * e.g. "fc.dessy.gui.color.hi_fg".
	 */
	public static final String PROPERTY_COLOR_FG= GUI_COLOR+FG;
	public static final String PROPERTY_COLOR_HI_FG= GUI_COLOR+HI+FG;
	public static final String PROPERTY_COLOR_BG= GUI_COLOR+BG;
	public static final String PROPERTY_COLOR_HI_BG= GUI_COLOR+HI+BG;
	public static final String PROPERTY_COLOR_BD= GUI_COLOR+"bd";
	/**
	 * Written as the literal "hi_bd" rather than HI+"bd", with the same result.
	 */
	public static final String PROPERTY_COLOR_HI_BD= GUI_COLOR+"hi_bd";
	public static final String PROPERTY_INDEX = "fc.dessy.index";
	/**
	 * Appends to PROPERTY_INDEX, giving "fc.dessy.index.bloom"; the bloom remote, size and
	 * elements keys extend that further.
	 */
	public static final String PROPERTY_INDEX_BLOOM = PROPERTY_INDEX+".bloom";
	public static final String PROPERTY_INDEX_BLOOM_REMOTE = PROPERTY_INDEX+".bloom.remote";
	public static final String PROPERTY_INDEX_BLOOM_SIZE = PROPERTY_INDEX+".bloom.size";
	public static final String PROPERTY_INDEX_BLOOM_ELEMENTS = PROPERTY_INDEX+".bloom.elements";
	public static final String PROPERTY_INDEX_DEBUG = PROPERTY_INDEX+".debug";
	public static final String PROPERTY_INDEX_NOSYNC = PROPERTY_INDEX+".nosync";
	public static final String PROPERTY_INDEX_STEM = PROPERTY_INDEX+".stem";
	public static final String PROPERTY_INDEX_STOPWORDS = PROPERTY_INDEX+".stopwords";
	/**
	 * INDEXING supplies "fc.dessy.indexing.", so this key is "fc.dessy.indexing.crawl".
	 */
	public static final String PROPERTY_INDEXING_CRAWL = 
		INDEXING+"crawl";
	public static final String PROPERTY_INDEXING_CRAWLING_INTERVAL = 
		INDEXING+"crawling.interval";
	public static final String PROPERTY_INDEXING_LOGGING = 
		INDEXING+"logging";
	public static final String PROPERTY_INDEXING_PROBABILISTIC = 
		INDEXING+"probabilistic";
	public static final String PROPERTY_INDEXING_WORDLIMIT = 
		INDEXING+"wordlimit";
	public static final String PROPERTY_LINK =
		DESSY+"link";
	/**
	 * The key is "fc.dessy.testing.nosyxrunner", outside the index and indexing groups.
	 */
	public static final String PROPERTY_NOSYXRUNNER =
		DESSY+"testing.nosyxrunner";
	public static final String PROPERTY_POLL_ROOT_FOR_NEW_FILES = DESSY+"pollroot";
	public static final String PROPERTY_RANK_METHOD =
		DESSY+"rankmethod";
	public static final String PROPERTY_REMOTE =
		DESSY+"remote";
	/**
	 * Resolves to "fc.dessy.storage.db"; DessyConfig reads it with SdbmByteDb as the default
	 * class.
	 */
	public static final String PROPERTY_STORAGE_DB = DESSY+"storage."+
		"db";
	
	
	/**
	 * Logged by DessyMain at INFO as the final startup step.
	 */
	public static final String DINIT = "Dessy initialized";
	public static final String DCONNECT = "Connected";
	public static final String DSLASH = "//";
	public static final String SPACE = " ";
	public static final String EMPTY = "";
	
	public static final String searchDone = "searchdone";
	public static final String ConnectionDatabase = "dessy-connections";
	public static final String lastConnected = "lastconnected";
	
	public static final String connectionHistory = "connectionHistory_";
	
	public static final String address_id = "ADDRESS";
	public static final String port_id = "PORT";
	
	/**
	 * Each value here equals its constant's name exactly.
	 */
	public static final String getVirtuals = "getVirtuals";
	public static final String getBloomFilter = "getBloomFilter";
	public static final String readdir = "readdir";
	public static final String getTimeStamp = "getTimeStamp";
	public static final String getUid = "getUid";
	public static final String tagFile = "tagFile";
	public static final String syncFiles = "syncFiles";
	public static final String readMetadata = "readMetadata";
	        
	public static final String virtuals = "virtuals: ";
	public static final String files = " files:";
	public static final String timestamp = "Timestamp: ";
	public static final String sending = "Sending: ";
	public static final String connecting = "Connecting to ";

	public static final String memText = "Memory: ";
	/**
	 * The upper and lower case spellings of the same scheme prefix.
	 */
	public static final String HTTP = "HTTP://";
	public static final String http = "http://";
	
	/**
	 * Each query adds "ext:PDF" to its search words.
	 */
	public static final String[] googleQueries = new String[] {
		"doe ext:PDF",
		"dessy ext:PDF", 
		"TCP ext:PDF",
		"mobile computing ext:PDF"};
	
	public static final String[] googleSkipDomains = new String[] {
		"llt.msu.edu",
		"www.biolbull.org"
	};
	
	public static final String gStart = "Google sync started";
	public static final String gFinish = "Google sync finished";
	public static final String rStart = "Remote sync started";
	public static final String rFinish = "Remote sync finished";
	
	public static final String SYNCDONE = "Sync done: ";
	
	public static final String gTitle = "Google";
	public static final String dot = ".";
	public static final String html = ".html";
	public static final String index = "index.html";
	public static final String fakeNotify = "fakeNotify";

	public static final String userAgent = "Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.9.0.13) Gecko/2009080315 Ubuntu/9.04 (jaunty) Firefox/3.0.13";
	public static final String connection = "http://www.google.com/search";
	public static final String titleStart = "<title>";
	/**
	 * Ends with the opening quote of the href value, so uriEnd, a double quote, is the character
	 * that closes it.
	 */
	public static final String uriDetect = "<h3 class=\"r\"><a href=\"";
	public static final String nameEnd = "</a></h3>";
	public static final String descStart = "<div class=\"s\">";
	public static final String descEnd = "<br>";
	/**
	 * titleEnd is '<', the first character of the tag that follows text opened by titleStart
	 * "<title>".
	 */
	public static final char uriEnd = '"';
	public static final char titleEnd = '<';
	/**
	 * This and the three *_DIR prefixes below each end with ':'.
	 */
	public static final String VIRTUAL_UMBRELLA = "virtual:";
	
	public static final String METADATA_DIR = "metadata:";
	public static final String SYNC_DIR = "sync:";
	public static final String SYNCMD_DIR = "sync-md:";

	/**
	 * Each label ends with ':', the same form as the folder prefixes above.
	 */
	public final static String[] stemmables = {"author:", "creator:", "from:", "keywords:", "subject:", "text:", "title:", "to:"};
	
	/**
	 * The same "/" separator as a String and, in FSEP, as a char, independent of the host's
	 * File.separator.
	 */
	public final static String FILESEPARATOR_NETWORK = "/";
	public static final char FSEP = '/';
}
