/*
 * Contract for the search index. Queries are a property name ending in a colon followed by a word,
 * which is how IntDbIndex parses them. The index maps them to document numbers with word counts
 * and records the words each file holds under each property. It also covers indexing and removing
 * content and gives ranking statistics.
 */
package fc.dessy.index;

import fc.dessy.mds.StoredObject;
import fc.dessy.storage.WordCountSet;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.midp.ds.bloom.BloomFilter;

import java.util.List;
import java.util.Set;

public interface Index {
  /**
   * IntDbIndex expands this prefix over every property name and merges the hits.
   */
  static final String ANY = "any:";

  WordCountSet queryForFiles(String query);
  List<List<String>> queryForFilePaths(String query);
  long indexFile(SyxawFile f);
  long indexObject(StoredObject f);
  long removeFile(SyxawFile f);
  void addQueryToFile(String dir, String w, SyxawFile f);
  void addQueriesToFile(String dir, Set<String> ws, SyxawFile f);
  void removeQuery(String query, UID uid);
  Set<String> getIndexNames();
  Set<String> getEntries(String virtualDir);
  Set<String> getWords(UID uid, String directory);
  Set<String> getWords(long dnum, String directory);
  int getFileWordCount(long fileID, String directory);
  long getLastTimestamp();
  void flushBufferedWrites();
  long getDocumentCount();
  double getAverageWordCount(String directory);
  int getWordCount(long fileID, String query);
  BloomFilter getBloomFilter();
}
