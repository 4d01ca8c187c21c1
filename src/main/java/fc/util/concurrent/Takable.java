package fc.util.concurrent;

/**
 * Plugs are objects that can have objects removed from them. All variants of
 * take and/or poll across different Channel and Channel-like classes implement
 * this interface.
 * 
 **/
public interface Takable {

    /**
	 * Return an object from Plug, blocking until one is available.
	 * 
	 * @exception InterruptedException
	 *                if the thread is interrupted.
	 */
    public Object take() throws InterruptedException;

    /**
	 * Return an object from plug, blocking if necessary until one is available,
	 * or the specified waiting time elapses.
	 * 
	 * @param msecs
	 *            the timeout time in millis
	 * @exception InterruptedException
	 *                if the thread is interrupted.
	 */
    public Object poll(long msecs) throws InterruptedException;
}
