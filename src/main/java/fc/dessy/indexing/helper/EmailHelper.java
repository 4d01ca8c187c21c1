/*
 * Indexes mail messages: a first pass reads the header block for From, Subject and To words, and
 * the body is then read on from the same reader for text words. Header properties are served
 * strictly in order, with propCounter advancing as each runs out, so a caller asks for "from:",
 * "subject:", "to:", then "text:". getWords gives a whole property per call, while nextWord gives
 * one word per call, with null at the property's end. Reaching the body's end closes the reader
 * and clears all state.
 */
package fc.dessy.indexing.helper;

import fc.dessy.lang.TextLib;
import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.StringUtil;
import fc.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EmailHelper extends BasicIndexingHelper {
	private static final String[] propertyStrings = {"from:", "subject:", "to:", "text:"};
	private static final ArrayList<String> properties = new ArrayList<String>();
	static{for(String s: propertyStrings){properties.add(s);}}
	private static final String[] mimeTypes = {"text/x-mail"};
	
	@Override
	public String[] handledMimeTypes() {return mimeTypes;}
	
	@Override
	public String[] properties() {return propertyStrings;}
	
	private boolean limited = true;
	
	@SuppressWarnings("unchecked")
	public EmailHelper() {
		limited = limited();
	}
	
	// State variables
	boolean			mimed = false, skip = true;
	BufferedReader	iop   = null;
	
	// Next values are From: 0, Subject: 1, To: 2
	private List<String>[]	propertyLists	= new List[3];
	/**
	 * Index of the header property now being served; 3 means the headers are done and only "text:"
	 * remains.
	 */
	int						propCounter		= 0;
	List					property		= null;
	Iterator				propIt			= null;
	/**
	 * Reset to 0 as each header property ends, so the word limit applies to each property
	 * separately.
	 */
	int						numwords		= 0;
	
	// Initial lines preparsed
	List	lineWords = null;
	Iterator lit = null;
	
	/**
	 * Reads header lines until the first blank one, which leaves the reader at the start of the
	 * body for nextWords; '@' becomes a space so the user and domain parts of an address split
	 * apart.
	 */
	protected void initialParse() {
		InputStream in = target == null ? null : getTargetIstream();
		if(in != null) {
			iop = new BufferedReader(new InputStreamReader(in));
		}
		if(iop == null) {
			Log.log("Could not read object "+target, Log.FATAL);
			return;
		}
				
		String line = null;
		try {
			while((line = iop.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("From: ")) {
					String f = line.substring(6);
					f = f.replace('@', ' ');
					propertyLists[0] = StringUtil.splitWordsL(f, true, TextLib.SPLIT_CHARS);
				} else if (line.startsWith("To: ")) {
					line = line.substring(4);
					// A To header may run over several lines: each line ending with a comma pulls
					// in the next, until a blank or missing line, and every line's words are
					// appended to the same list.
					do {
						String temp = line.replace('@', ' ');
						List tempL = StringUtil.splitWordsL(temp, true, TextLib.SPLIT_CHARS);
						if(tempL != null) {
							if(propertyLists[2] == null) {
								propertyLists[2] = tempL;
							} else {
								propertyLists[2].addAll(tempL);
							}
						}
					} while(line.endsWith(",") && (line=iop.readLine()) != null
							&& !(line=line.trim()).equals(""));
				} else if (line.startsWith("Subject: ")) {
					String s = line.substring(9);
					propertyLists[1] = StringUtil.splitWordsL(s, true, TextLib.SPLIT_CHARS);
				} else if(line.trim().equals("")) {
					return;
				} else if(line.startsWith("Content-Type:")) {
					// Only a textual Content-Type clears skip; mimed records that the mail
					// declared a type, which makes nextWords look for text parts in the body.
					if(line.startsWith("Content-Type: text") || line.startsWith("Content-Type: TEXT")) {
						skip = false;
					} else {
						skip = true;
					}
					mimed = true;
				}
			}
		} catch(IOException ioe) {
			Log.log("Failed reading file", Log.ERROR);
		}
	}
	
	/**
	 * Loads the next run of body words into lit. Without a Content-Type header, the first body
	 * line is read and passed on as is. With one, non-text parts are read past until a text
	 * Content-Type, whose part headers are skipped up to their blank line. Returns false at end of
	 * input or on a read error.
	 */
	private boolean nextWords() {
		String line = null;
		try {
			while((line = iop.readLine()) != null && mimed) {
				/*
				 * This while ensures that anything before
				 * a content-type line is case-correct or 
				 * properly skipped.
				 */
				if(!skip) {
					if(line.startsWith("Content-Type:") &&
						!(line.startsWith("Content-Type: text") || line.startsWith("Content-Type: TEXT"))) {
						skip = true;
					} else {
						break;
					}
				}
				if(line.startsWith("Content-Type: text") || line.startsWith("Content-Type: TEXT")) {
					while((line = iop.readLine()) != null){
						if(line.trim().equals("")) {
							skip = false;
							break;
						}
					}
					line = iop.readLine();
					break;
				}
			}
			// TextHelper.nextWords gets the line already read plus the reader; a null result is
			// taken as the end of the body.
			lineWords = TextHelper.nextWords(line, iop);
			if(lineWords == null) {
				lit = null;
				return false;
			}
			lit = lineWords.iterator();
		} catch (IOException e) {
			Log.log("Could not read from " + target, Log.ERROR, e);
			return false;
		}
		return true;
	}
	
	@Override
	public Set<String> getWords(String prop) {
		if(fast != 0 && fast != 2) return null;
		fast = 2;
		if(target == null) return null;
		
		/* If parse hasn't been done yet (a mail without these headers
		 * is parsed once too), but this is the right property */
		if(propertyLists[0] == null && propertyLists[1]==null
				&& propertyLists[2]==null && iop == null) {
			// The header pass starts only on a "from:" request; any other first request gets null.
			if (prop.equals(properties.get(0))) {
				initialParse();
			} else return null;
		}
		
		// Check to make sure the right property is being asked for
		int idx = properties.indexOf(prop);
		// For example, with propCounter 0 a "to:" request (index 2) returns null while "from:"
		// loads list 0; at propCounter 3 only "text:" passes.
		if(idx <= propCounter && propCounter<3) {
			if(property == null) {
				property = propertyLists[idx];
				if(property != null)
					propIt = property.iterator();
			}
		} else if(idx != 3) return null;
		
		// The loop ends when nextStemmedValidWord returns null, which also advances propCounter,
		// so one call drains one header property.
		if(propCounter < 3) {
			Set<String> set = new HashSet<String>();
			String w=null;
			while((w=nextStemmedValidWord())!=null) {
				if(w.length()==0) break;
				set.add(w);
			}
			
			return set;
		} else return parseText();
	}
	
	@Override
	public String nextWord(String prop) {
		if(fast > 1) return null;
		fast = 1;
		if(target == null) return null;
		if(propertyLists[0] == null && propertyLists[1]==null
				&& propertyLists[2]==null && iop == null) {
			if (prop.equals(properties.get(0))) {
				initialParse();
			} else return null;
		}
		
		// Check to make sure the right property is being asked for
		int idx = properties.indexOf(prop);
		if(idx <= propCounter && propCounter<3) {
			if(property == null) {
				property = propertyLists[idx];
				if(property != null)
					propIt = property.iterator();
			}
			return nextStemmedValidWord();
		} else if(idx==3) return textWord();
			else return null;
	}
	
	private String textWord() {
		// Refills lit whenever a line's words run out; at the body's end or the limit, the reader
		// is closed and all state cleared.
		while(( !limited || numwords<TextHelper.WORD_LIMIT) && (lit != null || nextWords()) ) {
			while(lit.hasNext()) {
				String word = (String)lit.next();
				numwords++;
				word = TextLib.cleanup(word);
				if(word != null) return word;
			}
			lit=null;
		}
		try {
			iop.close();
		} catch(IOException e) {
			Log.log("Could not close file " + target, Log.ERROR, e);
		}
		nullifyFields();
		return null;
	}
	
	/**
	 * Same walk as textWord, but gathers every cleaned body word into one set.
	 */
	private HashSet<String> parseText() {
		HashSet<String> set = new HashSet<String>();
		
		String word=null;
		while( ( !limited || numwords<TextHelper.WORD_LIMIT ) && (lit != null || nextWords()) ) {
			while(lit.hasNext()) {
				word = (String)lit.next();
				numwords++;
				word = TextLib.cleanup(word);
				if(word != null) set.add(word);
			}
			lit=null;
		}
		try {
			iop.close();
		} catch(IOException e) {
			Log.log("Could not close file " + target, Log.ERROR, e);
		}
		nullifyFields();
		return set;
	}
	
	private void nullifyFields() {
		// A reader left open (only the headers read, or a failed read) is closed here.
		if(iop != null) {
			try {
				iop.close();
			} catch(IOException e) {
				Log.log("Could not close file " + target, Log.ERROR, e);
			}
		}
		// Puts every parse field back to its initial value, so the next target starts with a fresh
		// header pass.
		property		= null;
		propIt			= null;
		numwords		= 0;
		propCounter		= 0;
		propertyLists	= new List[3];
		iop				= null;
		lineWords		= null;
		lit				= null;
		mimed			= false;
		skip			= true;
	}
	
	@Override
	public void setTarget(File f) {
		super.setTarget(f);
		nullifyFields();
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
	
	private String nextStemmedValidWord() {
		// A missing header yields null and moves on to the next header property.
		if(property==null) {
			propIt			= null;
			numwords		= 0;
			propCounter++;
			return null;
		}
		if((!limited || numwords<TextHelper.WORD_LIMIT) && propIt.hasNext()) {
			String w = (String)propIt.next();
			numwords++;
			// A rejected word (a stop word) is skipped, not taken for the end of the list.
			w = TextLib.cleanup(w);
			return w != null ? w : nextStemmedValidWord();
		} else {
			property		= null;
			propIt			= null;
			numwords		= 0;
			propCounter++;
			return null;
		}
	}
}
