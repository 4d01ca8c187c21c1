/*
 * Maps mime types to the helper instances that handle them; loading the class builds one of each
 * helper, and each constructor adds itself through register. getHelpers returns those shared
 * instances, so their per-target state is shared by every caller.
 */
package fc.dessy.indexing.helper;

import fc.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HelperRegistry{
	private static HashMap<String,List<IndexingHelper>> helpers =
		new HashMap<String,List<IndexingHelper>>();
	static {
		new TextHelper();
		new EmailHelper();
		new ModificationDateHelper();
		new FnameHelper();
		new SmartHelper();
		new PdfHelper();
		new FlickrHelper();
	}
	public static void register(IndexingHelper helper, String[] handledMimeTypes) {
		List<IndexingHelper> mimeHandlers;
		for(int i=0; i<handledMimeTypes.length; i++) {
			mimeHandlers = helpers.get(handledMimeTypes[i]);
			if(mimeHandlers == null) mimeHandlers = new ArrayList<IndexingHelper>();
			// A helper is added once per type, even if it is registered again.
			if(!mimeHandlers.contains(helper)){ 
				mimeHandlers.add(helper);
				helpers.put(handledMimeTypes[i], mimeHandlers);
			}
		}
	}
	
	public static IndexingHelper[] getHelpers(String mimetype) {
		if(mimetype == null || mimetype.equals("text/empty"))
			return new IndexingHelper[0];
		
		List<IndexingHelper> temp;
		List<IndexingHelper> toReturn=new ArrayList<IndexingHelper>();
		
		String baseType=null;
		temp = helpers.get(mimetype);
		// An unknown subtype falls back to its base type, so "text/x-foo" uses the "text" helpers
		// if any are registered.
		if(temp == null) {
			int slash = mimetype.indexOf('/');
			if(slash>=0) {
				baseType = mimetype.substring(0,slash);
				temp = helpers.get(baseType);
			}
		}
		if(temp == null) {
			Log.log("No indexing helpers for mime type: "+mimetype, Log.WARNING);
		} else {
			if(baseType != null) {
				Log.log("Using base type ("+baseType+") "+
				"helper for mime type: "+mimetype, Log.WARNING);
			}
			toReturn.addAll(temp);
		}
		
		// Helpers under "all" are appended after the type-specific ones.
		temp = helpers.get("all");
		if(temp != null) {
			toReturn.addAll(temp);
			return toReturn.toArray(new IndexingHelper[toReturn.size()]);
		} else {
			return toReturn.toArray(new IndexingHelper[toReturn.size()]);
		}
	}
}
