package fc.syxaw.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the file layer's statistics log (fc.syxaw.util.Log): named lists of records, e.g.
 * "sync", which gets one record per SyxawFile.sync() call. Age 0 is the newest record.
 */
public class Log {

	private static final Map<String, List<Object>> stats = new HashMap<String, List<Object>>();

	public static synchronized void stat(String name, Object record) {
		List<Object> l = stats.get(name);
		if (l == null)
			stats.put(name, l = new ArrayList<Object>());
		l.add(record);
	}

	public static synchronized Object getStat(String name, int age) {
		List<Object> l = stats.get(name);
		return l.get(l.size() - 1 - age);
	}

	public static synchronized int getStatSize(String name) {
		List<Object> l = stats.get(name);
		return l == null ? 0 : l.size();
	}
}
