package fc.dessy.querying.plugins;

import fc.dessy.lang.DateLib;
import fc.dessy.querying.QueryPlugins;

import java.util.Calendar;

/**
 * Dynamic dates of "mod-date:": today, yesterday, this-week and last-week, rewritten into the
 * words ModificationDateHelper indexes ("YYYY-MM-DD" and "week_N"). Registers itself on creation.
 */
public class ModificationDatePlugin implements QueryPlugins.Plugin {
	public static final String PROPERTY = "mod-date:";
	private static final String[] specials = {"today", "yesterday", "this-week", "last-week"};

	public ModificationDatePlugin() {
		QueryPlugins.register(PROPERTY, this);
	}

	public String[] getSpecials() {
		return specials.clone();
	}

	public String handleDynamic(String value) {
		Calendar c = Calendar.getInstance();
		if (value.equals("today")) {
			return DateLib.getToday();
		} else if (value.equals("yesterday")) {
			c.add(Calendar.DAY_OF_MONTH, -1);
			return DateLib.prettify(3, c);
		} else if (value.equals("this-week")) {
			return "week_" + c.get(Calendar.WEEK_OF_YEAR);
		} else if (value.equals("last-week")) {
			c.add(Calendar.DAY_OF_MONTH, -7);
			return "week_" + c.get(Calendar.WEEK_OF_YEAR);
		}
		return null;
	}
}
