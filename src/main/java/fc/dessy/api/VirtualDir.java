/*
 * Decides which names in the virtual folder scheme are property directories and which are value
 * directories, and handles the umbrella prefixes. ispv checks a name that does not exist on disk:
 * it must be lowercase letters and hyphens ending in ':', or an umbrella name. ispv also checks
 * each ancestor recursively. isvv accepts a colon-free name directly under a non-umbrella property
 * directory. The java.io.File overloads apply the same rules as the SyxawFile ones.
 */
package fc.dessy.api;

import fc.dessy.Translations;
import fc.dessy.querying.Query;
import fc.dessy.querying.QueryPlugins;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.log.Log;

import java.io.File;

/**
 * Methods to assist in the work of virtual folder and file creation.
 */
public class VirtualDir {

	/**
	 * A file that exists is real, never virtual, so the decision rests only on its parent and
	 * name.
	 */
	public static boolean ispv(SyxawFile file) {
		if (file == null) {
			return false;
		}
		if (file.exists()) {
			return false;
		}
		return ispv(file.getParentFile(), file.getName());
	}

	public static boolean ispv(File file) {
		if (file == null) {
			return false;
		}
		if (file.exists()) {
			return false;
		}
		return ispv(file.getParentFile(), file.getName());
	}

	/**
	 * Example: "author:" under "virtual:" is true. "Author:" fails the lowercase test. "my_tag:"
	 * fails on '_'. "author:" placed under another "author:" is false, because its parent is
	 * virtual but not an umbrella.
	 */
	private static boolean ispv(SyxawFile parent, String fname) {
		if (fname == null) {
			Log.log("asking about a null file in ispv: parent=" + parent + " fname=" + fname, Log.ERROR);
			return false;
		}
		if (parent == null) {
			return false;
		}
		// Recursing through ispv(parent) walks up until it reaches an existing directory or a null
		// parent. Only an umbrella may hold further property directories, and umbrellas may not
		// nest inside each other.
		if (ispv(parent)) {
			if (!isvirtual_umbrella(parent.getName())) {
				return false;
			} else if (isvirtual_umbrella(fname)) {
				return false;
			}
		}
		if (!fname.toLowerCase().equals(fname)) {
			return false;
		}
		if (isvirtual_umbrella(fname)) {
			return true;
		}
		// Guards the charAt below; an empty name is never a property directory.
		if ( fname.length() == 0 ) {
			return false;
		}
		if (fname.charAt(fname.length() - 1) != ':') {
			return false;
		}
		// Example: "a-b:" gives "a-b", which passes. A bare ":" gives an empty array, so it is
		// accepted.
		char[] toCheck = fname.substring(0, fname.length() - 1).toCharArray();
		for (int i = 0; i < toCheck.length; i++) {
			if (!Character.isLetter(toCheck[i]) && toCheck[i] != '-') {
				return false;
			}
		}
		return true;
	}


	private static boolean ispv(File parent, String fname) {
		if (fname == null) {
			Log.log("asking about a null file in ispv: parent=" + parent + " fname=" + fname, Log.ERROR);
			return false;
		}
		if (parent == null) {
			return false;
		}
		if (ispv(parent)) {
			if (!isvirtual_umbrella(parent.getName())) {
				return false;
			} else if (isvirtual_umbrella(fname)) {
				return false;
			}
		}
		if (!fname.toLowerCase().equals(fname)) {
			return false;
		}
		if (isvirtual_umbrella(fname)) {
			return true;
		}
		// This overload checks the characters before the trailing colon.
		char[] toCheck = fname.substring(0, fname.length() - 1).toCharArray();
		for (int i = 0; i < toCheck.length; i++) {
			if (!Character.isLetter(toCheck[i]) && toCheck[i] != '-') {
				return false;
			}
		}
		if (fname.charAt(fname.length() - 1) != ':') {
			return false;
		}
		return true;
	}

	
	/**
	 * Example: for "virtual:/author:/smith", isvv on "smith" is true when nothing by that name
	 * exists.
	 */
	public static boolean isvv(SyxawFile file) {
		if (file == null) {
			Log.log("asking about a null file in isvv: file=" + file, Log.ERROR);
			return false;
		}
		if (file.exists()) {
			return false;
		}
		return isvv(file.getParentFile(), file.getName());
	}

	public static boolean isvv(File file) {
		if (file == null) {
			Log.log("asking about a null file in isvv: file=" + file, Log.ERROR);
			return false;
		}
		if (file.exists()) {
			return false;
		}
		return isvv(file.getParentFile(), file.getName());
	}


	public static boolean isvv(SyxawFile parent, String fname) {
		if (fname == null) {
			Log.log("asking about a null file in isvv: parent=" + parent + " fname=" + fname, Log.ERROR);
			return false;
		}
		// The parent must be a property directory, and umbrellas are excluded: a name directly
		// under an umbrella is a property directory, not a value.
		if (!ispv(parent)) {
			return false;
		}
		if (isvirtual_umbrella(parent.getName())) {
			return false;
		}
		// This public overload does not go through the existence check of the one-argument form,
		// so it repeats that check here.
		if (Syxaw.getFile(parent,fname).exists()) {
			return false;
		}
		if ( fname.length() == 0 ) {
			String msg = "Checking status of file with 0 length name: " + parent + "/" + fname;
			Log.log(msg, Log.ERROR, new Exception(msg));
			return false;
		}
		// A trailing colon would make the name a nested property directory rather than a value.
		if (fname.charAt(fname.length() - 1) != ':') {
			return true;
		}
		return false;
	}


	public static boolean isvv(File parent, String fname) {
		if (fname == null) {
			Log.log("asking about a null file in isvv: parent=" + parent + " fname=" + fname, Log.ERROR);
			return false;
		}
		if (!ispv(parent)) {
			return false;
		}
		if (isvirtual_umbrella(parent.getName())) {
			return false;
		}
		if ((new File(parent,fname)).exists()) {
			return false;
		}
		if ( fname.length() == 0 ) {
			String msg = "Checking status of file with 0 length name: " + parent + "/" + fname;
			Log.log(msg, Log.ERROR, new Exception(msg));
			return false;
		}
		if (fname.charAt(fname.length() - 1) != ':') {
			return true;
		}
		return false;
	}

	/**
	 * Returns the special virtual folders of the given directory.
	 */
	public static String[] getSpecialDirs(SyxawFile dir) {
		if (dir == null) {
			Log.log("asking about a null file in getSpecialDirs: dir=" + dir, Log.ERROR);
			return new String[0];
		}
		// Stays null when dir is neither the root nor a property directory, so callers get null,
		// not an empty array.
		String[] specials = null;
		if (Query.isRoot(dir)) {
			specials = new String[] {"sync-md:"};
		} else if (ispv(dir)) {
			specials = QueryPlugins.getSpecials(dir);
		}
		return specials;
	}

	/**
	 * determine if a type of virtual dir is subject to name stemming.
	 */
	public static boolean stemmable(String dir){
		if (dir == null) {
			Log.log("asking about a null file in stemmable: dir=" + dir, Log.ERROR);
			return false;
		}
		// Exact, case-sensitive match against Translations.stemmables; the argument is the
		// directory name including its colon, as addToIndex passes it.
		for ( int i=0; i < Translations.stemmables.length; i++ ){
			if ( dir.equals(Translations.stemmables[i]) ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns whether the name is one of the umbrella folders,
	 * "virtual:" or "metadata:".
	 */
	public static boolean isvirtual_umbrella(String s) {
		if (s == null) {
			Log.log("Null string given to isvirtual_umbrella: s=" + s, Log.ERROR);
			return false;
		}
		// Exact match only, so "virtual:x" is not an umbrella here, though startsWithUmbrella
		// accepts it.
		return (
				s.equals("virtual:") ||
				s.equals("metadata:")
		);
	}
	
	/**
	 * Get the umbrella that virtual stuff lives under.
	 */
	public static String get_umbrella() {
		// Returns only "virtual:", although "metadata:" is also recognised as an umbrella.
		return "virtual:";
	}
	
	/**
	 * Returns whether the string starts with an umbrella (virtual: or metadata:).
	 */
	public static boolean startsWithUmbrella(String s) {
		if (s == null) {
			Log.log("Null string given to startsWithUmbrella: s=" + s, Log.ERROR);
			return false;
		}
		return (
				s.startsWith("virtual:") || 
				s.startsWith("metadata:") 
		);
	}
	
	/**
	 * Check if the string is prefixed with metadata:
	 */
	public static boolean swMetadata(String s) {
		if (s == null) {
			Log.log("Null string given to swMetadata: s=" + s, Log.ERROR);
			return false;
		}
		return s.startsWith("metadata:");
	}
	
	/**
	 * If the string starts with the umbrella (virtual: or metadata:),
	 * chomp the umbrella off and return the rest. With remExtraChar,
	 * the character following the umbrella is removed as well.
	 */
	public static String clipUmbrella(String s, boolean remExtraChar) {
		if (s == null) {
			Log.log("Null string given to clipUmbrella: s=" + s, Log.ERROR);
			return null;
		}
		// When there is no umbrella, clip stays 0 and s comes back whole; remExtraChar takes
		// effect only after a match. Example: "virtual:/author:" with remExtraChar gives clip
		// 8+1=9, which leaves "author:".
		int clip = 0;
		if (s.startsWith("virtual:")) {
			clip = "virtual:".length();
		} else if (s.startsWith("metadata:")) {
			clip = "metadata:".length();
		}

		if (remExtraChar && clip>0) {clip++;}
		
		return s.substring(clip);
	}


}
