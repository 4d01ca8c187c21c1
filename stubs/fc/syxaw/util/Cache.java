package fc.syxaw.util;

/**
 * Stand-in for the file layer's cache interface (fc.syxaw.util.Cache): get gives null on a miss.
 */
public interface Cache {

	public Object get(Object key);

	public void put(Object key, Object value);
}
