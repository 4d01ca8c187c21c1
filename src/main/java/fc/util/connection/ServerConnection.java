package fc.util.connection;

import java.io.IOException;

public interface ServerConnection
{
	/**
	 * Opens a new server socket on which to listen.
	 */
	public abstract ServerConnection open(int portnum) throws IOException;

	/**
	 * Waits for someone to connect to this server socket.
	 */
	public abstract MessageConnection accept();

	public abstract void close();
}
