/*
 * Holds one current target (a Syxaw file, a plain file or a stored object) and gives subclasses
 * its stream, name and modification time; each instance registers itself with HelperRegistry when
 * it is built. A setTarget call must come before any read, and it resets fast, which subclasses
 * use to tie one target to either getWords or nextWord.
 */
package fc.dessy.indexing.helper;

import fc.dessy.DessyConfig;
import fc.dessy.mds.StoredObject;
import fc.syxaw.api.Metadata;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class BasicIndexingHelper implements IndexingHelper {
	/**
	 * handledMimeTypes runs before the subclass's instance fields are set, so it must answer from
	 * static data, as the helpers here do.
	 */
	protected BasicIndexingHelper(){HelperRegistry.register(this,handledMimeTypes());}
	
	private SyxawFile	syxawTarget 	= null;
	private File 		fileTarget 		= null;
	private StoredObject storedTarget	= null;
	protected Object 		target 			= null;
	
	/*
	 * This is used by helpers as a checks 
	 * to see if they have already been used
	 */
	int fast = 0;
	
	/**
	 * Test to see if the word limit should be enforced
	 * @return true if indexing should be limited
	 */
	protected boolean limited(){return DessyConfig.INDEXING_WORDLIMIT;}
	
	@Override
	public void setTarget(SyxawFile f) {
		syxawTarget	= f;
		target 		= syxawTarget;
		fast		= 0;
	}

	@Override
	public void setTarget(File f) {
		fileTarget	= f;
		target		= fileTarget;
		fast		= 0;
	}

	@Override
	public void setTarget(StoredObject f) {
		storedTarget	= f;
		target			= storedTarget;
		fast			= 0;
	}
	
	public InputStream getTargetIstream() {
		try {
			// The target is matched by reference against the typed field last set, and that match
			// picks how to open it.
			if(target == syxawTarget) {
				return syxawTarget.getInputStream();
			} else if(target == fileTarget) {
				return new FileInputStream(fileTarget);
			} else if(target == storedTarget) {
				return storedTarget.getInputStream();
			}
		} catch (FileNotFoundException io) {
			Log.log("Could not read "+target, Log.FATAL, io);
		}
		// Null when opening the file fails; the failure is logged.
		return null;
	}
	
	public String getName() {
		if(target == syxawTarget) {
			return syxawTarget.getName();
		} else if(target == fileTarget) {
			return fileTarget.getName();
		} else if(target == storedTarget) {
			return storedTarget.getName();
		}
		return null;
	}
	
	public long getLastModified() {
		if(target == syxawTarget) {
			Metadata md=null;
			try {
				md = syxawTarget.getMetadata();
			} catch (FileNotFoundException e) {
				Log.log("Could not find file: "+syxawTarget, Log.FATAL, e);
			}
			if(md != null) {
				return md.getModTime();
			}
		} else if(target == fileTarget) {
			return fileTarget.lastModified();
		} else if(target == storedTarget) {
			return storedTarget.getLastModified();
		}
		// Also -1 when the Syxaw metadata could not be read.
		return -1;
	}
}
