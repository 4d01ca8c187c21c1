/*
 * Contract for word extractors: after a setTarget call, the words of each named property are
 * pulled either as a whole set or one at a time.
 */
package fc.dessy.indexing.helper;

import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;

import java.io.File;
import java.util.Set;

public interface IndexingHelper {
	public String[] handledMimeTypes();
	public String[] properties();
	public void setTarget(SyxawFile f);
	public void setTarget(StoredObject f);
	public void setTarget(File f);
	
	public Set<String> getWords(String property);
	public String nextWord(String property);
}
