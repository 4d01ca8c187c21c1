package fc.dessy.lang;

import java.util.Calendar;

/**
 * Dates in the form the modification-date words are indexed in: "2009-03-05" for a day,
 * "2009-03-05-14:07:09" with the time.
 */
public class DateLib {

	/** Today's date word, e.g. "2009-03-05", in the default time zone. */
	public static String getToday() {
		return prettify(3, Calendar.getInstance());
	}

	/**
	 * The first fields (1 to 6) of year-month-day-hour:minute:second, zero-padded: 3 gives
	 * "2009-03-05", 6 gives "2009-03-05-14:07:09".
	 */
	public static String prettify(int fields, Calendar c) {
		int[] v = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
		String[] sep = {"", "-", "-", "-", ":", ":"};
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.length && i < fields; i++) {
			b.append(sep[i]);
			if (v[i] < 10) b.append('0');
			b.append(v[i]);
		}
		return b.toString();
	}
}
