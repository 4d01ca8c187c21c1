/*
 * Indexes a target's file name as two one-word properties: the part before the last dot under
 * "name:" and the part after it under "ext:". The split happens lazily on the first request, and
 * each value is handed out once, so a second request for the same property yields null.
 */
package fc.dessy.indexing.helper;

import fc.dessy.lang.TextLib;
import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class FnameHelper extends BasicIndexingHelper {
	boolean done = false;
	String name;
	String ext;
	
	private static final String[] properties = {"name:", "ext:"};
	private static final String[] mimeTypes={"all"};
	
	@Override
	public String[] handledMimeTypes() { return mimeTypes; }
	@Override
	public String[] properties() {return properties;}
	
	/**
	 * For example, ".bashrc" has its dot at 0, giving name "" and ext "bashrc" before cleanup,
	 * while "notes" has no dot, so ext is null.
	 */
	private void splitName(String fname) {
		if(fname == null) return;
		int dot = fname.lastIndexOf('.');
		if(dot>=0) {
			ext = fname.substring(dot+1);
			ext = TextLib.cleanup(ext, true, false);
			name = fname.substring(0,dot);
		} else {
			ext = null;
			name = fname;
		}
		name = TextLib.cleanup(name, false, false);
	}
	
	@Override
	public Set<String> getWords(String prop) {
		if(fast != 0 && fast != 2) return null;
		fast = 2;
		// done keeps the split to once per target; setTarget clears it through reset.
		if(!done){
			if(target == null) return null;
			if(target != null) splitName(getName());
			done = true;
		}
		Set<String> set = new HashSet<String>();
		if(prop.equals(properties[0])) {
			// A missing value yields null rather than an empty set.
			if(name == null) return null;
			String temp = name;
			name=null;
			set.add(temp);
			return set;
		} else if(prop.equals(properties[1])) {
			if(ext == null) return null;
			String temp = ext;
			ext=null;
			set.add(temp);
			return set;
		} else return null;
	}

	@Override
	public String nextWord(String prop) {
		if(fast > 1) return null;
		fast = 1;
		if(!done) {
			if(target == null) return null;
			if(target != null) splitName(getName());
			done = true;
		}
		if(prop.equals(properties[0])) {
			String temp = name;
			name = null;
			return temp;
		}
		else if(prop.equals(properties[1])) {
			String temp = ext;
			ext = null;
			return temp;
		} else return null;
	}
	
	private void reset() {name=null;ext=null;done=false;}
	
	@Override
	public void setTarget(File f) {
		super.setTarget(f);
		reset();
	}
	
	@Override
	public void setTarget(SyxawFile f) {
		super.setTarget(f);
		reset();
	}
	
	@Override
	public void setTarget(StoredObject f) {
		super.setTarget(f);
		reset();
	}
}
