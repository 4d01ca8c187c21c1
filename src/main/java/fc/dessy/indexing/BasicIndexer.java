/*
 * Base for indexers whose protected helpers pass a file or stored object to IndexKeeper.index and
 * return its long result.
 */
package fc.dessy.indexing;

import fc.dessy.api.IndexKeeper;
import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;

abstract class BasicIndexer implements Indexer {

	protected long indexFile (SyxawFile f) {
		return IndexKeeper.index (f);
	}
	
	protected long indexObject (StoredObject f) {
		return IndexKeeper.index (f);
	}
	
	@Override
	public String index (SyxawFile f) {
		return null;
	}
}
