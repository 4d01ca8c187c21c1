/*
 * Extends Connection with sending text or bytes as one message and receiving one message as bytes.
 */
package fc.util.connection;

import java.io.IOException;

public interface MessageConnection extends Connection
{
	public abstract void close() throws IOException;

	public abstract String getRemoteSocketAddress();

	public abstract void sendMessage(String s) throws IOException;

	public abstract void sendMessage(byte[] m) throws IOException;

	public abstract byte[] receiveMessage() throws IOException;

}
