/*
 * Declares a byte-stream connection: access to its raw input and output streams, closing, a remote
 * address string, and reading or writing newline-terminated lines and length-prefixed fields.
 */
package fc.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection
{
	public InputStream getIs() throws IOException;
	public OutputStream getOs() throws IOException;
	public void close() throws IOException;
	public String getRemoteSocketAddress();
	public String readLine() throws IOException;
	public byte[] readDataLine() throws IOException;
	public void writeDataLine(byte[] data) throws IOException;
	public byte[] readVarField() throws IOException;
	public void writeVarField(byte[] data) throws IOException;
}
