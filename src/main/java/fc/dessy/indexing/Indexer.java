/*
 * Turns one file or stored object into an index entry, returning an optional log message.
 */
package fc.dessy.indexing;

import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;

public interface Indexer {

	public String index (SyxawFile f);
	public String index (StoredObject f);
	
}
