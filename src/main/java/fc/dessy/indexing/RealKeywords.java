/*
 * Supplies keyword text for an object by loading, on first use, the words indexed under its UID in
 * every virtual directory and caching the joined result.
 */
package fc.dessy.indexing;

import fc.dessy.DessyConfig;
import fc.dessy.api.IndexKeeper;
import fc.syxaw.fs.UID;
import fc.util.Util;
import fc.util.log.Log;

import java.util.Iterator;
import java.util.Set;

/** Keywords whose text is fetched lazily from the indexed words of the
 *  object's UID in each virtual directory. */
public class RealKeywords extends Keywords {

    public RealKeywords(boolean isKeywords, String uid) {
        super(isKeywords, uid);
    }

    @Override
    public String toStrings() {
        // Text is built only while keywords is empty; once a non-empty result is cached, later
        // calls return it without looking it up again.
        if (Util.isEmpty(keywords)) {
            if (Util.isEmpty(this.uid)) {
                if (Log.isEnabled(Log.DEBUG)) {
                    Log.log("UID AND KEYWORDS ARE EMPTY!!", Log.DEBUG);
                }
                // An empty UID returns an empty string without caching, so a later call tries
                // again.
                return "";
            }
            if (DessyConfig.INDEX_NOSYNC) {
            	// Without index sync, an empty result is cached and no lookup is ever made.
            	this.keywords = "";
            	return "";
            }
            Set<String> dirs = IndexKeeper.getVirtualDirs();
            if (dirs == null) {
                return "";
            }
            int numWords = 0;
            UID u = UID.createFromBase64(this.uid);
            Iterator<String> dIt = dirs.iterator();
            StringBuffer list = new StringBuffer();
            String dir;
            Set<String> words;
            Iterator<String> wIt;
            outer:
            while (dIt.hasNext()) {
                dir = dIt.next();
                words = IndexKeeper.getWords(u, dir);
                if (words == null) {
                    continue;
                }
                // Each directory with words adds its name line followed by one line per word:
                // directory a with words x and y gives "a\nx\ny\n".
                list.append(dir + "\n");

                wIt = words.iterator();
                while (wIt.hasNext()) {
                    list.append(wIt.next() + "\n");
                    numWords++;
                    // The limit counts words across all directories, and a negative limit means no
                    // limit; with wordLimit 1 the example above stops at "a\nx\n".
                    if (wordLimit >= 0 && numWords == wordLimit) {
                        if (Log.isEnabled(Log.DEBUG)) Log.log("Limit reached, fetched " + numWords + " property values.", Log.DEBUG);
                        break outer;
                    }
                }
            }
            if (numWords > 0 && Log.isEnabled(Log.DEBUG)) {
                Log.log("Fetched " + numWords + " property values. (word limit=" + wordLimit + ")", Log.DEBUG);
            }
            this.keywords = list.toString();
        }
        return this.keywords;
    }

    @Override
    public String toString() {

        // Forces the lazy load first, so the reported length counts the fetched text.
        toStrings();
        return "RealKeywords: " + this.keywords.length() + " chars.";
    }
}
