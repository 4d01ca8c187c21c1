/*
 * Reads and writes the JVM system properties, parsing booleans and numbers with fallbacks instead
 * of throwing.
 */
package fc.util;

import java.util.Properties;

/**
 * Typed access to the system properties.
 */
public class SystemProperties {

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static String getProperty(String key, String def) {
		return System.getProperty(key, def);
	}

	public static void setProperty(String key, String value) {
		System.setProperty(key, value);
	}

	/** A copy of the system properties. */
	public static Properties getProperties() {
		Properties p = new Properties();
		// Later changes to the returned object do not alter the system properties.
		p.putAll(System.getProperties());
		return p;
	}

	public static void setProperties(Properties p) {
		// Only entries whose key and value are both strings are copied.
		for (String key : p.stringPropertyNames())
			System.setProperty(key, p.getProperty(key));
	}

	/** False when unset. */
	public static boolean getBooleanProperty(String key) {
		return getBooleanProperty(key, "false");
	}

	public static boolean getBooleanProperty(String key, String def) {
		// Only "true", in any letter case and after trimming, gives true; any other text gives
		// false.
		return Boolean.parseBoolean(getProperty(key, def).trim());
	}

	public static int getIntProperty(String key, int def) {
		return getIntProperty(key, 10, def);
	}

	public static int getIntProperty(String key, int radix, int def) {
		String v = getProperty(key);
		if (v == null)
			return def;
		try {
			// Example: radix 16 with the value " ff " gives 255; a value that cannot be parsed
			// returns def.
			return Integer.parseInt(v.trim(), radix);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** -1 when unset or not a number. */
	public static long getLongProperty(String key) {
		String v = getProperty(key);
		if (v == null)
			return -1;
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
