/*
 * Base class for the index implementations. It picks indexing helpers by MIME type, taken from the
 * file itself or from a stored object's recorded type. It also gives default bodies for several
 * Index methods. getWords(UID, String) turns the UID bytes into a numeric document number with
 * VarLongUtil, then hands off to the abstract getWords(long, String), timing the call when index
 * debugging is on.
 */
package fc.dessy.index;

import fc.dessy.DessyConfig;
import fc.dessy.indexing.helper.HelperRegistry;
import fc.dessy.indexing.helper.IndexingHelper;
import fc.dessy.indexing.util.MimeTypes;
import fc.dessy.mds.StoredObject;
import fc.dessy.storage.FileSystem;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;

import java.util.Date;
import java.util.List;
import java.util.Set;

abstract class BasicIndex implements Index {
  protected IndexingHelper[] getHelpers(SyxawFile f) {
    return HelperRegistry.getHelpers(MimeTypes.getFileMimeType(f));
  }
  protected IndexingHelper[] getHelpers(StoredObject f) {
    return HelperRegistry.getHelpers(f.getMimeType());
  }

  /**
   * This base returns null, so callers must handle a null list.
   */
  public List<List<String>> queryForFilePaths(String query) { return null; }
  /**
   * Returns 0 until the shared FileSystem instance exists; IntDbIndex divides by this value in its
   * average word count.
   */
  public long getDocumentCount() { return FileSystem.FS_INSTANCE != null ? FileSystem.FS_INSTANCE.getFileCount() : 0; }
  public void flushBufferedWrites() {}
  protected void addQueryToFile(String q, String uid) {}
  protected void addWordsToFileAndDir(Set<String> ws, String uid, String property) {}
  public abstract Set<String> getWords(long dnum, String directory);

  public Set<String> getWords(UID uid, String directory) {
    // A null UID or directory gives null, the same result a subclass gives for a file with no
    // record.
    if(uid == null || directory == null) {
      return null;
    }
    long start = new Date().getTime();
    long dnum = VarLongUtil.varLongToLong(uid.getBytes());
    Set<String> words = getWords(dnum, directory);
    long end = new Date().getTime();
    if(DessyConfig.INDEX_DEBUG) {
      Log.debug("getWords(" + uid + ", " + directory + ") took " + (end - start) + " msec.");
    }
    return words;
  }
}
