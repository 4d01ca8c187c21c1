package fc.util.dessy;

import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

/**
 * Manages all concurrent tasks for the
 * DESSY Client.
 *
 */
public class ConcurrencyEngine {
	public static final int MAX_WORKERS = 4;
	public static final int MIN_WORKERS = 1;

	public static final Executor pool;

	static {

		PooledExecutor pex = new PooledExecutor(new LinkedQueue());
		// with an unbounded queue, threads are only created up to the minimum pool size
		pex.setMinimumPoolSize(MAX_WORKERS);
		pex.setMaximumPoolSize(MIN_WORKERS);
		pool = pex;
	}

	/**
	 * Execute this command in the concurrency engine.
	 * @param command Command to be executed.
	 */
	public static void execute(Runnable command) {
		if (command == null) return;
		try {
			pool.execute(command);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}


}
