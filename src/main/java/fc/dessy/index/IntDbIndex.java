/*
 * Keeps an inverted index in three WordCountSetDb stores plus a word dictionary. dnumsByQuery maps
 * a property plus a word id (for example "title:" and 42 give "title:42") to the files containing
 * that word. fileWords maps "dnum/property" to the word ids a file holds under that property, and
 * directories maps a property to all word ids seen under it. Indexing pulls words per property
 * from the MIME-type helpers, turns them into ids through wordDict and writes all three stores;
 * removal uses fileWords to find and undo the entries in the other two. With the word limit on, a
 * set that would pass 1000 entries is stored empty, and later adds skip that empty marker.
 */
package fc.dessy.index;

import fc.dessy.DessyConfig;
import fc.dessy.indexing.helper.IndexingHelper;
import fc.dessy.mds.StoredObject;
import fc.dessy.querying.Query;
import fc.dessy.ranking.Bm25;
import fc.dessy.storage.Dictionary;
import fc.dessy.storage.NFSToolkit;
import fc.dessy.storage.WordCountSet;
import fc.dessy.storage.WordCountSetDb;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.ComparablePair;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;
import fc.util.midp.ds.bloom.BloomFilter;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class IntDbIndex extends BasicIndex {
  /**
   * Whether the 1000-entry caps apply; the constructor overwrites it from DessyConfig.
   */
  private boolean limited = true;

  private WordCountSetDb fileWords = null;
  private WordCountSetDb dnumsByQuery = null;
  private WordCountSetDb directories = null;
  private Dictionary wordDict = null;
  /**
   * Running word total, seeded at startup from dnumsByQuery and increased by each property
   * extraction; getAverageWordCount divides it by the document count.
   */
  private long totalWords = 0;
  /**
   * Property names (directories keys ending in ':'); refreshed after each directory change and
   * loaded on demand by queryForFiles.
   */
  private Set<String> indexNames = null;

  public IntDbIndex() {
    this.limited = DessyConfig.INDEXING_WORDLIMIT;
    // dnumsByQuery must be open before readTotalWords, which reads only this store.
    dnumsByQuery = new WordCountSetDb(NFSToolkit.QDB, DessyConfig.CACHE, false);
    readTotalWords();
    directories = new WordCountSetDb(NFSToolkit.VDDB, DessyConfig.CACHE, true);
    fileWords = new WordCountSetDb(NFSToolkit.FWDB, DessyConfig.CACHE, false);
    wordDict = new Dictionary(DessyConfig.CACHE, DessyConfig.INDEX_BLOOM);
  }

  private void readTotalWords() {
    // Visits every query key at startup, so startup time grows with the number of distinct keys.
    Iterator<byte[]> it = dnumsByQuery.keys();
    while(it.hasNext()) {
      String k = new String(it.next());
      WordCountSet w = dnumsByQuery.lookup(k);
      totalWords += w.getWordCount();
    }
  }

  // returns the file numbers with their word counts
  public WordCountSet queryForFiles(String query) {
    long start = new Date().getTime();
    if(query == null) return null;
    String nQuery = null;
    String dir = null;
    // col is one past the colon, so dir keeps the colon: "title:rain" gives dir "title:" and the
    // word "rain". With no colon, col is 0, dir is empty and the whole query is the word.
    int col = query.indexOf(':') + 1;
    long n = -1;
    if (col >= 0) {
      dir = query.substring(0, col);
      n = wordDict.getId(query.substring(col), false);
      // A word the dictionary does not know cannot match any file, so the result is null.
      if(n == -1) {
        return null;
      }
    }

    WordCountSet dnums = null;
    // For "any:", each property's hits are weighted by multiplyCounts; the first set found becomes
    // the accumulator and later ones are added to it.
    if (dir.equals(Index.ANY)) {
      if (indexNames == null || indexNames.size() == 0) {
        indexNames = getIndexNames();
      }
      Iterator<String> names = indexNames.iterator();
      while (names.hasNext()) {
        String s = names.next();
        nQuery = s + n;
        WordCountSet temp = dnumsByQuery.lookup(nQuery);
        if (temp == null) continue;
        multiplyCounts(s, temp);
        if (dnums == null) {
          dnums = temp;
        } else {
          dnums.addAll(temp);
        }
      }
    } else {
      // A single property needs one lookup and gets no weighting.
      nQuery = dir + n;
      dnums = dnumsByQuery.lookup(nQuery);
    }

    if (dnums == null) {
      return null;
    }

    long end = new Date().getTime();

    if(DessyConfig.INDEX_DEBUG) {
      Log.log("queryForFiles(" + query + ") took " + (end - start) + " msec.", Log.DEBUG);
    }
    return dnums;
  }


  // scales the counts by the weight of the property
  public void multiplyCounts(String prop, WordCountSet counts) {
    if(counts == null) {
      return;
    }
    // Counts are truncated after scaling: a count of 3 becomes 4 with weight 1.5 (4.5) and 1 with
    // weight 0.4 (1.2). The pairs are changed in place, so the caller's set is altered.
    double wt = Bm25.propWeight(prop);
    Iterator<ComparablePair<Long, Integer>> countIt = counts.iterator();
    ComparablePair<Long, Integer> p;
    while(countIt.hasNext()) {
      p = countIt.next();
      if (p == null) {
        continue;
      }
      p.setSecond((int) (p.getSecond().intValue() * wt));
    }
  }


  public long indexFile(SyxawFile f) {
    long start = new Date().getTime();
    // Each helper for the file's MIME type is pointed at the file and then read property by
    // property. The return value is elapsed milliseconds, not a word count.
    IndexingHelper[] ths = getHelpers(f);
    // The document number is the UID read as a variable-length long; all three stores key on it.
    long dnum = VarLongUtil.varLongToLong(f.getUid().getBytes());
    if(DessyConfig.INDEX_DEBUG) {
      Log.debug("Indexing file " + f.toString() + " dnum=" + dnum);
    }

    for(int i = 0; i < ths.length; i++) {
      ths[i].setTarget(f);

      // extract properties from metadata
      extractProperties(ths[i], dnum);
    }
    long end = new Date().getTime();
    return (end - start);
  }


  public long indexObject(StoredObject f) {
    long start = new Date().getTime();
    // Same flow as indexFile, for a stored object's recorded MIME type and without the debug log.
    IndexingHelper[] ths = getHelpers(f);
    long dnum = VarLongUtil.varLongToLong(f.getUid().getBytes());

    for(int i = 0; i < ths.length; i++) {
      ths[i].setTarget(f);

      // extract properties from metadata
      extractProperties(ths[i], dnum);
    }
    long end = new Date().getTime();
    return (end - start);
  }


  /**
   * For each property the helper names, nextWord is called until it returns null. Each known
   * word's query key gets the file at once; the collected set then replaces the file's word record
   * for that property.
   */
  private void extractProperties(IndexingHelper helper, long dnum) {
    String[] props = helper.properties();
    for(int j = 0; j < props.length; j++) {
      String w = null;
      WordCountSet words = new WordCountSet();
      while((w = helper.nextWord(props[j])) != null) {
        long num = wordDict.getId(w);
        // Words the dictionary gives -1 for are dropped.
        if(num == -1) {
          continue;
        }
        words.add(num);
        addQueryToFile(props[j] + num, dnum);
      }
      addWordsToFileAndDir(words, dnum, props[j]);
      totalWords += words.getWordCount();
    }
  }


  public long removeFile(SyxawFile f) {
    long s = new Date().getTime();
    // The file's number is wrapped as a pair with count 1 so it can be passed to the pair-based
    // contains and remove.
    ComparablePair<Long, Integer> dnum = new ComparablePair<Long, Integer>(VarLongUtil.varLongToLong(f.getUid().getBytes()), 1);
    // fileWords is the record of which query keys mention this file, so each property's record is
    // read to find them.
    Set<String> props = getIndexNames();
    Iterator<String> pit = props.iterator();
    WordCountSet words = null;
    while(pit.hasNext()) {
      String prop = pit.next();
      String fwKey = dnum.getFirst() + "/" + prop;
      words = fileWords.lookup(fwKey);
      if(DessyConfig.INDEX_DEBUG) {
        Log.debug("FileWords (" + fwKey + "): " + words);
      }
      if (words != null) {
          Iterator<ComparablePair<Long, Integer>> lit = words.iterator();
        while(lit.hasNext()) {
          ComparablePair<Long, Integer> wp = lit.next();
          long word = wp.getFirst();
          String query = prop + word;
          if(DessyConfig.INDEX_DEBUG) {
            Log.debug("query to remove: " + query);
          }
          WordCountSet dnums = dnumsByQuery.lookup(query);
          if(dnums.contains(dnum)) {
            dnums.remove(dnum);
            // When this was the word's last file, the word is also taken out of the property's
            // directory entry. The entry is dropped if the counts match, otherwise reduced by this
            // file's count, and the property is deleted once it is empty.
            if(dnums.size() == 0) {
              WordCountSet choices = directories.lookup(prop);
              if(choices != null && choices.size() > 0 && choices.contains(wp)) {
                // tailSet(wp) begins at the stored pair equal to wp, which yields the stored
                // instance with its own count.
                ComparablePair<Long, Integer> wpo = choices.tailSet(wp).iterator().next();
                if(wpo.getSecond().intValue() == wp.getSecond()) {
                  choices.remove(wpo);
                } else {
                  wpo.setSecond(wpo.getSecond().intValue() - wp.getSecond());
                }
                if(choices.size() == 0) {
                  directories.delete(prop);
                } else {
                  choices.setWordCount(totalWords);
                  directories.update(prop, choices);
                }
                indexNames = getIndexNames();
              }
              if(DessyConfig.INDEX_DEBUG) {
                Log.debug("dnumsByQuery.delete(" + query + ")");
              }
              dnumsByQuery.delete(query);
            } else {
              if(DessyConfig.INDEX_DEBUG) {
                Log.debug("dnumsByQuery.update(" + query + ", " + dnums + ")");
              }
              dnumsByQuery.update(query, dnums);
            }
          }
        }
        // The file's record for this property is deleted once all its query keys are handled.
        fileWords.delete(fwKey);
      }

    }
    // Clears the Query cache so later queries do not reuse results that still list the removed
    // file.
    Query.invalidateCache();
    return (new Date().getTime() - s);
  }


  /**
   * Adds one word under one property for a file: the word's query key gets the file, and the file
   * and directory records get the word. Unknown words are ignored.
   */
  public void addQueryToFile(String dir, String w, SyxawFile f) {
    long dnum = VarLongUtil.varLongToLong(f.getUid().getBytes());
    long num = wordDict.getId(w);
    if(num == -1) {
      return;
    }
    addQueryToFile(dir + num, dnum);
    addWordToFileAndDir(num, dnum, dir);
  }


  protected void addQueryToFile(String query, long dnum) {
    if(dnum == -1 || query == null) {
      return;
    }
    WordCountSet dnums = dnumsByQuery.lookup(query);
    if(dnums == null) {
      dnums = new WordCountSet();
    } else if(dnums.size() == 0) { // an empty stored set marks an entry that went over the limit
      return;
    }
    dnums.add(dnum);
    // Passing 1000 files stores the set empty, which is the marker above. From then on the word
    // matches no file: with 1001 files, queryForFiles returns an empty set.
    if(limited && dnums.size() > 1000) {
      dnums.clear();
    }
    dnumsByQuery.update(query, dnums);
  }


  /**
   * Replaces a file's word set for one property and keeps the other stores in step. Words missing
   * from the new set leave their query keys, the new set is stored under "dnum/property", and it
   * is merged into the property's directory entry.
   */
  protected void addWordsToFileAndDir(WordCountSet words, long dnum, String idx) {
    if(dnum < 0 || idx == null) {
      return;
    }
    // adding words to file
    String fwkey = dnum + "/" + idx;
    // Trims from the front: with 1200 words, the first 200 in the set's order are removed.
    while(limited && words.size() > 1000) {
      if(limited) {
        for(int rem = words.size() - 1000; rem > 0; rem--) {
          words.remove(words.first());
        }
      } else {
        words.remove(words.first());
      }
    }

    // find old occurrences of these words mapping to this same file
    WordCountSet kws = fileWords.lookup(fwkey);
    if(kws != null) {
      Iterator<ComparablePair<Long, Integer>> it = kws.iterator();
      while(it.hasNext()) {
        ComparablePair<Long, Integer> p = it.next();
        // Words still present keep their query entries, which callers have already updated for
        // this file.
        if(words.contains(p)) {
          continue; // word is still there
        }
        // word has disappeared
        String query = idx + p.getFirst();
        WordCountSet dnums = dnumsByQuery.lookup(query);
        if(dnums != null && dnums.contains(dnum)) {
          dnums.remove(dnum);
          if(dnums.size() == 0) {
            dnumsByQuery.delete(query);
          } else {
            dnumsByQuery.update(query, dnums);
          }
        }
      }
    }
    // the file's words under this property are now the given ones
    kws = new WordCountSet(false);

    Iterator<ComparablePair<Long, Integer>> wit = words.iterator();
    while(wit.hasNext()) {
      kws.add(wit.next());
    }
    fileWords.update(fwkey, kws);

    boolean overLimit = false;
    // adding words to directory
    WordCountSet entries = directories.lookup(idx);
    if(entries == null) {
      entries = new WordCountSet(true);
    } else if(entries.size() == 0) { // an empty stored set marks an entry that went over the limit
      return;
    }
    if(limited && !overLimit) {
      // Passing 1000 entries stores the directory entry empty, the same marker as in
      // addQueryToFile. For example, 950 stored plus 60 new is 1010, so the entry is emptied.
      if(entries.size() + words.size() > 1000) {
        entries.clear();
        overLimit = true;
      }
    }
    if(!overLimit) {
      entries.addAll(words);
    }
    directories.update(idx, entries);
    // directories may have a new key, so the cached names are rebuilt.
    indexNames = getIndexNames();
  }


  /**
   * Single-word form of addWordsToFileAndDir. At 1000 entries it stops adding instead of clearing,
   * so neither record becomes an empty marker.
   */
  protected void addWordToFileAndDir(long wordNum, long dnum, String idx) {
    if(wordNum < 0 || dnum < 0 || idx == null) {
      return;
    }
    // adding words to file
    String fwkey = dnum + "/" + idx;
    ComparablePair<Long, Integer> wordPair = new ComparablePair<Long, Integer>(wordNum, 1);
    WordCountSet kws = fileWords.lookup(fwkey);
    if(kws == null) {
      kws = new WordCountSet();
    }
    // At the cap the word is skipped for this file without notice.
    if(!limited || kws.size() < 1000) {
      kws.add(wordPair);
      fileWords.update(fwkey, kws);
    }
    kws = null;

    // adding words to directory
    WordCountSet entries = directories.lookup(idx);
    if(entries == null) {
      entries = new WordCountSet(true);
    } else if(entries.size() == 0) { // an empty stored set marks an entry that went over the limit
      return;
    }
    // The contains check avoids rewriting the entry and rescanning names when the word is already
    // listed.
    if((!limited || entries.size() < 1000) && !entries.contains(wordNum)) {	  
      entries.add(wordNum);
      directories.update(idx, entries);
      indexNames = getIndexNames();
    }
  }


  /**
   * Rebuilds the names by scanning every directories key and keeping those that end in ':'. It
   * runs after each directory change, so its cost grows with the store.
   */
  public Set<String> getIndexNames() {
    long start = new Date().getTime();
    Set<String> names = new HashSet<String>();
    Iterator<byte[]> i = directories.keys();
    while(i.hasNext()) {
      String name = new String(i.next());
      if(name.endsWith(":")) {
        names.add(name);
      }
    }
    long end = new Date().getTime();
    if(Log.isEnabled(Log.DEBUG)) {
      Log.log("getIndexNames() took " + (end - start) + " msec.", Log.DEBUG);
    }
    return names;
  }

  /**
   * Returns the words, not the ids, listed for a property. Ids the dictionary cannot map back are
   * skipped, and an unknown property gives null rather than an empty set.
   */
  public Set<String> getEntries(String virtualDir) {
    long start = new Date().getTime();
    WordCountSet wNums = directories.lookup(virtualDir);
    if(wNums == null) {
      return null;
    }
    String w = null;
    Iterator<ComparablePair<Long, Integer>> it = wNums.iterator();
    Set<String> h = new HashSet<String>();

    while(it.hasNext()) {
      w = wordDict.getWord(it.next().getFirst());
      if(w != null) h.add(w);
    }
    long end = new Date().getTime();
    if(DessyConfig.INDEX_DEBUG) {
      Log.log("getEntries(" + virtualDir + ") took " + (end - start) + " msec.", Log.DEBUG);
    }
    return h;
  }


  /**
   * Undoes one word of one file, given as "property:word". The file leaves the query key and the
   * word leaves the file's record. When no file is left, the word also leaves the property's
   * directory entry and the key is deleted.
   */
  public void removeQuery(String nquery, UID uid) {
    long start = new Date().getTime();
    long dnum = VarLongUtil.varLongToLong(uid.getBytes());
    if(dnum < 0) {
      return;
    }
    int wordStart = nquery.indexOf(':') + 1;
    String directory = nquery.substring(0, wordStart);
    String w = nquery.substring(wordStart);
    long kw = wordDict.getId(w);
    if(kw == -1) {
      return;
    }
    // Count 1 only gives the pair its shape for removal from the file's record.
    ComparablePair<Long, Integer> wordPair = new ComparablePair<Long, Integer>(kw, 1);
    String query = directory + kw;
    WordCountSet dNums = dnumsByQuery.lookup(query);
    if(dNums == null) {
      return;
    }
    if(dNums.contains(dnum)) {
      dNums.remove(dnum);
      // remove word from file here
      String fwKey = dnum + "/" + directory;
      WordCountSet fw = fileWords.lookup(fwKey);
      fw.remove(wordPair);
      if(fw.size() == 0) {
        fileWords.delete(fwKey);
      } else {
        fileWords.update(fwKey, fw);
      }
      if(dNums.size() == 0) {
        WordCountSet entries = directories.lookup(directory);
        entries.remove(kw);
        if(entries.size() == 0) {
          directories.delete(directory);
        } else {
          directories.update(directory, entries);
        }
        indexNames = getIndexNames();
        if(Log.isEnabled(Log.DEBUG)) {
          Log.debug("dnumsByQuery.delete(" + query + ")");
        }
        dnumsByQuery.delete(query);
      } else {
        if(Log.isEnabled(Log.DEBUG)) {
          Log.debug("dnumsByQuery.update(" + query + ", " + dNums + ")");
        }
        dnumsByQuery.update(query, dNums);
      }
    }
    long end = new Date().getTime();
    if(DessyConfig.INDEX_DEBUG) {
      Log.log("removeQuery(" + nquery + ", " + uid + ") took " + (end - start) + " msec.", Log.DEBUG);
    }
  }


  /**
   * A document number of -1 or a missing "dnum/property" record gives null. Otherwise the ids are
   * mapped back to words, and ids the dictionary no longer knows are skipped.
   */
  public Set<String> getWords(long dnum, String directory) {
    if(dnum == -1) {
      return null;
    }
    WordCountSet wnums = fileWords.lookup(dnum + "/" + directory);
    if(wnums == null) {
      return null;
    }
    Iterator<ComparablePair<Long, Integer>> it = wnums.iterator();
    Set<String> words = new HashSet<String>();
    String w = null;
    while(it.hasNext()) {
      w = wordDict.getWord(it.next().getFirst());
      if(w != null) words.add(w);
    }
    return words;
  }


  /**
   * The dictionary is flushed along with the three stores so that stored ids can be mapped back to
   * words.
   */
  public void flushBufferedWrites() {
    fileWords.flushBuffer();
    dnumsByQuery.flushBuffer();
    directories.flushBuffer();
    wordDict.flushBuffer();
  }


  /** The time of the latest write to any of the stores, -1 before the first. */
  public long getLastTimestamp() {
    return Math.max(fileWords.getLastChange(), Math.max(dnumsByQuery.getLastChange(), directories.getLastChange()));
  }


  /**
   * Bulk form of addQueryToFile: each known word's query key gets the file, then the collected ids
   * replace the file's record for the property. With the limit on, collecting stops at 1000 ids
   * and the remaining words are not indexed.
   */
  public void addQueriesToFile(String dir, Set<String> words, SyxawFile f) {
    long dnum = VarLongUtil.varLongToLong(f.getUid().getBytes());
    Iterator<String> wit = words.iterator();
    String w;
    WordCountSet ss = new WordCountSet();
    while(wit.hasNext()) {
      w = wit.next();
      long num = wordDict.getId(w);
      if(num == -1) {
        continue;
      }
      ss.add(num);
      addQueryToFile(dir + num, dnum);
      if(limited && ss.size() == 1000) {
        break;
      }
    }
    addWordsToFileAndDir(ss, dnum, dir);
  }


  public double getAverageWordCount(String directory) {
    // Averages over all properties: 5000 words over 250 files gives 20.0. With no documents the
    // double division gives Infinity, or NaN when totalWords is also 0.
    return totalWords * 1.0 / getDocumentCount();
  }


  public int getWordCount(long fileID, String query) {
    WordCountSet dnums = queryForFiles(query);
    if(dnums != null && dnums.contains(fileID)) {
      // contains has just confirmed the file is present, so tailSet(fileID).first() is its pair.
      // Its count is returned, weighted when the query uses "any:".
      return dnums.tailSet(fileID).first().getSecond();
    }
    return 0;
  }


  public int getFileWordCount(long fileID, String directory) {
    // Counts the distinct words the file holds under the property, or 0 when there is no record.
    Set<String> s = getWords(fileID, directory);
    if(s == null) {
      return 0;
    }
    return s.size();
  }


  public BloomFilter getBloomFilter() {
    // The filter comes from wordDict, which was built with DessyConfig.INDEX_BLOOM in the
    // constructor.
    return wordDict.getBloomFilter();
  }

}
