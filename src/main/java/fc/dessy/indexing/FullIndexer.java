/*
 * Indexes every file or stored object it is handed, counting them and returning a log line with
 * the length and the time IndexKeeper reports.
 */
package fc.dessy.indexing;

import fc.dessy.DessyConfig;
import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.log.Log;

import java.io.FileNotFoundException;

public class FullIndexer extends BasicIndexer {

	private int indexed = 0;

	public FullIndexer() {
		indexed = 0;
	}

	@Override
	public String index (SyxawFile f) {
		// The count goes up even when the length lookup fails, so the numbers in log lines keep
		// counting attempts.
		indexed++;
		long lth = -1;
		try {
			lth = f.getFullMetadata().getLength();
		} catch (FileNotFoundException e) {
			Log.log ("Cannot index nonexistent file " + f, Log.ERROR, e);
		}
		// A file whose metadata was missing is still passed to the index, and its length shows as
		// -1 in the message.
		long time =  indexFile (f);
		if (DessyConfig.INDEXING_LOGGING) {
			// Without indexing logging the method returns null, and IndexingThread then logs
			// nothing for this item.
			return indexed + " l=" + lth + " " + time + " msec.";
		}
		return null;
	}
	
	@Override
	public String index (StoredObject f) {
		indexed++;
		long lth = f.getLength();
		long time =  indexObject (f);
		if (DessyConfig.INDEXING_LOGGING) {
			return indexed + " l=" + lth + " " + time + " msec.";
		}
		return null;
	}

	
}
