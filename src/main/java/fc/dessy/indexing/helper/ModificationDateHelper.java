/*
 * Indexes a target's modification time under "mod-date:" as three words: the day, the day with its
 * time of day, and the week number. The words are built once per target from getLastModified,
 * using the calendar's default zone. They are handed out once, either all together by getWords or
 * one per nextWord call; setTarget clears them.
 */
package fc.dessy.indexing.helper;

import fc.dessy.lang.DateLib;
import fc.dessy.mds.StoredObject;
import fc.dessy.querying.plugins.ModificationDatePlugin;
import fc.syxaw.hierfs.SyxawFile;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModificationDateHelper extends BasicIndexingHelper {
	private Calendar c = null;
	protected Set<String> wList = null;
	protected Iterator<String> wi = null;
	
	public ModificationDateHelper() {
		c = Calendar.getInstance();
		DateLib.getToday();
		new ModificationDatePlugin();
	}
	
	private static final String[] properties = {"mod-date:"};
	private static final String[] mimeTypes={"all"};
	
	@Override
	public String[] handledMimeTypes() {return mimeTypes;}
	@Override
	public String[] properties() {return properties;}
	
	/**
	 * Month, day, hour, minute and second are padded to two digits and the year is not, so month
	 * index 2 becomes "03" and hour 9 becomes "09", giving words shaped YYYY-MM-DD and
	 * YYYY-MM-DD-HH:MM:SS; the week number follows the default locale's week rules.
	 */
	private void properDateFormat(long mtime) {
		wList = new HashSet<String>();
		c.setTime(new Date(mtime));
		
		StringBuffer formattedDate = new StringBuffer();
		formattedDate.append(c.get(Calendar.YEAR));
		formattedDate.append('-');
		int temp = c.get(Calendar.MONTH)+1;
			formattedDate.append((temp < 10 ? "0"+temp : temp));
		formattedDate.append('-');
		temp = c.get(Calendar.DAY_OF_MONTH);
			formattedDate.append((temp < 10 ? "0"+temp : temp));
		wList.add(formattedDate.toString());
		formattedDate.append('-');
		temp = c.get(Calendar.HOUR_OF_DAY);
			formattedDate.append((temp < 10 ? "0"+temp : temp));
		formattedDate.append(':');
		temp = c.get(Calendar.MINUTE);
			formattedDate.append((temp < 10 ? "0"+temp : temp));
		formattedDate.append(':');
		temp = c.get(Calendar.SECOND);
			formattedDate.append((temp < 10 ? "0"+temp : temp));
		wList.add(formattedDate.toString());
		wList.add("week_"+c.get(Calendar.WEEK_OF_YEAR));
		wi = wList.iterator();
	}
	
	@Override
	public HashSet<String> getWords(String prop) {
		if(fast != 0 && fast != 2) return null;
		fast = 2;
		if(wList == null) {
			if(target == null) return null;
			if(target != null) {
				properDateFormat(getLastModified());
			}
		}
		// wi is nulled after one full read, so a second getWords on the same target returns null,
		// while wList stops a rebuild.
		if(wi == null) return null;
		HashSet<String> set = new HashSet<String>();
		while(wi.hasNext()) {
			String w = wi.next();
			if(w != null && w.length()>0) set.add(w);
		}
		wi = null;
		return set;
	}

	@Override
	public String nextWord(String prop) {
		if(fast > 1) return null;
		fast = 1;
		// The prop argument is ignored; words come in the HashSet's iteration order, which is not
		// fixed.
		if(wList == null) {
			if(target == null) return null;
			if(target != null) {
				properDateFormat(getLastModified());
				if(!wi.hasNext()){
					wi=null;
					return null;
				}
				return wi.next();
			}
		} else {
			if(wi == null) return null;
			if(!wi.hasNext()) {
				wi = null;
				return null;
			}
			return wi.next();
		}
		return null;
	}
	
	@Override
	public void setTarget(File f) {
		super.setTarget(f);
		wList = null;
		wi = null;
	}
	
	@Override
	public void setTarget(SyxawFile f) {
		super.setTarget(f);
		wList = null;
		wi = null;
	}
	
	@Override
	public void setTarget(StoredObject f) {
		super.setTarget(f);
		wList = null;
		wi = null;
	}
}
