package fc.util.concurrent;

/**
 * Supports both pull and push-based data transfers.
 * Insertion and removal may or may not have any ordering guarantees.
 **/
public interface Channel extends Puttable, Takable { 

    /**
	 * Place item in channel. Will wait until a slot is available.
	 * <p/>
		 * 
	 * @param item
	 *            the element to be inserted. The object should not be
	 *            <code>null</code>.
	 * @exception InterruptedException
	 *                if the thread has been interrupted.
	 */
    void put(Object item) throws InterruptedException;

    
    /**
	 * Place item in channel, or time out after at most msecs. Returns
	 * success status.
	 * <p/>
		 * 
	 * @param item
	 *            the element to be inserted. The object should not be
	 *            <code>null</code>.
	 * @param msecs
	 *            the timeout time in millis
	 * @exception InterruptedException
	 *                if the thread is interrupted.
	 */
    boolean offer(Object item, long msecs) throws InterruptedException;

    
    /**
	 * Return and remove an item from channel. Will wait if no items are
	 * available.
	 * <p/>
		 * 
	 * @exception InterruptedException
	 *                if the thread is interrupted.
	 */
    Object take() throws InterruptedException;

    /**
	 * Return and remove an item from channel, or time out after at most msecs
	 * msecs, returning null if no item is available.
	 * <p/>
	 * 
	 * @param msecs
	 *            the timeout time in millis
	 * @exception InterruptedException
	 *                if the thread is interrupted.
	 */
    Object poll(long msecs) throws InterruptedException;

        
    /**
	 * Retrieve but do not remove next element to be returned. Peek does not
	 * routinely play a role in Channel-based coding, but can be useful when
	 * implementing DBC-style assertions that can be disabled.
	 */
    Object peek();
}
