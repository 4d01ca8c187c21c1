package fc.util.concurrent;

/**
 * Places are objects that can have objects placed in them.
 **/
public interface Puttable {
    /**
	 * Place item in the array, possibly waiting indefinitely until it can be
	 * accepted.
	 * 
	 * @param item
	 *            the element to be inserted. The object should not be
	 *            <code>null</code>.
	 * @exception InterruptedException
	 *                if the thread is interrupted.
	 */
    void put(Object item) throws InterruptedException;

    
    /**
	 * Place item in channel only if it can be accepted within msecs
	 * milliseconds. The time bound is interpreted in a coarse-grained
	 * best-effort fashion.
	 * <p/>
		 * 
	 * @param item
	 *            the element to be inserted. The object should not be
	 *            <code>null</code>.
	 * @param msecs
	 *            the timeout time in millis
	 * @return true if accepted elese false.
	 * @exception InterruptedException
	 *                if the thread is interrupted.
	 */
    boolean offer(Object item, long msecs) throws InterruptedException; 
}
