package fc.dessy.indexing.helper;

import fc.dessy.api.VirtualDir;
import fc.dessy.lang.TextLib;
import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.StringUtil;
import fc.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Each input line may start with a property prefix such as "tag:". Its words belong to that
 * property.
 */
public class FlickrHelper extends BasicIndexingHelper {
	private static final String[] queryTypes = {"id:", "text:", "exif:", "tag:"};
	private static final String[] mimeTypes = {"image/flickr"};
	
	@Override
	public String[] handledMimeTypes() { return mimeTypes; }
	@Override
	public String[] properties() { return queryTypes; }
	
	// State vars
	private String nextProp = null;
	private boolean limited = true;
	private int numwords = 0;
	BufferedReader iop = null;
	LinkedList lineWords = null;
	Iterator lit = null;
	
	public FlickrHelper() {
		limited = limited();
	}
	
	protected boolean nextWords() {
		// Setup basic IO stuff if necessary
		if(iop == null) iop = new BufferedReader(new InputStreamReader(getTargetIstream()));
		if(iop == null) {
			Log.log("Could not read object "+target, Log.FATAL);
		}
		
		// Start processing...
		String line = null;
		try {
			if((line=iop.readLine())!=null) {
				//Check if there is a special property to be processed
				int pindex = line.indexOf(':');
				// Only a colon past position 0 is a prefix; otherwise nextProp keeps the previous
				// line's property.
				if(pindex > 0) {
					// The prefix keeps its colon, e.g. "tag:sunset" gives "tag:" and "sunset",
					// matching queryTypes.
					nextProp = line.substring(0,pindex+1);
					line = line.substring(pindex+1);
				}
				
				/* Preprocess the line and get words */
				for(int z=0; z<TextLib.replaceArray.length; z++) {
					line = line.replace(TextLib.replaceArray[z][0],
												TextLib.replaceArray[z][1]);
				}
				// exif values are split only on commas, so values with spaces stay whole; the space
				// after the prefix is dropped.
				if(nextProp.equals("exif:")) lineWords = StringUtil.splitWordsL(line.trim(), false, new char[]{','});
				else lineWords = StringUtil.splitWordsL(line, true, TextLib.SPLIT_CHARS);
				// A line without words (such as the "exif:" line of a photo without EXIF) is
				// skipped; the next line is read with its own prefix, so a "tag:" line stays tags.
				if(lineWords==null) return nextWords();
				lit = lineWords.iterator();
			} else {
				lineWords = null;
				lit = null;
				return false;
			}
		} catch (IOException e) {
			Log.log("Could not read from " + target, Log.ERROR, e);
			return false;
		}
		return true;
	}

	@Override
	public String nextWord(String prop) {
		if(fast > 1) return null;
		fast=1;
		if(target == null) return null;
		while( (!limited || numwords<TextHelper.WORD_LIMIT) && ( lit != null || nextWords() ) ) {
			// Properties must be requested in file order. On a mismatch lit is kept, so a later
			// call for the right property still gets this line.
			if(!nextProp.equals(prop)) return null;
			while(lit.hasNext()) {
				String word = (String)lit.next();
				// Words of two characters or fewer are dropped; exif words are lowercased but not
				// cleaned.
				if(word.length()<=2) continue;
				numwords++;
				word = word.toLowerCase();
				if(nextProp.equals("exif:"))
					return word;
				else {
					// A rejected word (a stop word) is skipped, not taken for the end of the list.
					// Stemmed only where queries stem (text:), so a tag: word is found as written.
					word = TextLib.cleanup(word, VirtualDir.stemmable(nextProp), false);
					if(word != null) return word;
				}
			}
			lit = null;
		}
		try {
			iop.close();
		} catch(IOException e) {
			Log.log("Could not close file " + target, Log.ERROR, e);
		}
		nullifyFields();
		return null;
	}

	@Override
	public Set<String> getWords(String prop) {
		if(fast != 0 && fast != 2) return null;
		fast = 2;
		if(target == null) return null;
		HashSet<String> set = new HashSet<String>();
		
		// Each call handles one line; the reader stays open until the last property
		String word = null;
		// One input line per call.
		if(!limited || numwords < TextHelper.WORD_LIMIT) {
			if(lit == null && !nextWords()) {
				try {
					iop.close();
				} catch(IOException e) {
					Log.log("Could not close file " + target, Log.ERROR, e);
				}
				nullifyFields();
				Log.log("Returning set of words: "+set, Log.INFO);
				return set;
			}
			if(!nextProp.equals(prop)) return null;
			
			while(lit.hasNext()) {
				word = (String)lit.next();
				if(word.length()<=2) continue;
				numwords++;
				word = word.toLowerCase();
				if (!nextProp.equals("exif:"))
					word = TextLib.cleanup(word);
				if(word != null && word.length()>0) set.add(word);
			}
			
			lit = null;
		}
		// The reader stays open until the current line is a "tag:" line, which ends reading.
		if(lit == null && !nextProp.equals(queryTypes[3])) return set;
		try {
			iop.close();
		} catch(IOException e) {
			Log.log("Could not close file " + target, Log.ERROR, e);
		}
		nullifyFields();
		return set;
	}
	
	private void nullifyFields() {
		iop = null;
		lineWords = null;
		lit = null;
		numwords = 0;
	}

	@Override
	public void setTarget(SyxawFile f) {
		super.setTarget(f);
		nullifyFields();
	}
	
	@Override
	public void setTarget(StoredObject f) {
		super.setTarget(f);
		nullifyFields();
	}
}
