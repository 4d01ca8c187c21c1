/*
 * Implements the line and length-prefixed field protocol on top of streams that subclasses supply
 * through openIs and openOs, leaving close and messaging to them. Each stream is opened on first
 * use and cached in a protected field, so every later read and write goes through that same
 * stream. A var field is written as the decimal length, a newline, the bytes and a trailing
 * newline.
 */
package fc.util.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class GenericConnection implements MessageConnection
{
	protected String remoteAddress = null;
	protected InputStream is = null;
	protected OutputStream os = null;

	protected GenericConnection() throws IOException
	{
		this.remoteAddress = null;
	}

	protected GenericConnection(String host, int port) throws IOException
	{
		this("socket://", host, port);
	}

	protected GenericConnection(String scheme, String host, int port) throws IOException
	{
		this.remoteAddress = scheme + host + ":" + port;

	}

	/* (non-Javadoc)
	 * 
	 * @see fc.util.connection.MessageConnection#close() */
	public abstract void close() throws IOException;

	/* (non-Javadoc)
	 * 
	 * @see fc.util.connection.MessageConnection#getIs() */
	public InputStream getIs() throws IOException
	{
		if (is == null)
		{
			is = openIs();
		}
		return is;
	}

	/* (non-Javadoc)
	 * 
	 * @see fc.util.connection.MessageConnection#getOs() */
	public OutputStream getOs() throws IOException
	{
		if (os == null)
		{
			os = openOs();
		}
		return os;
	}

	protected abstract InputStream openIs() throws IOException;

	protected abstract OutputStream openOs() throws IOException;

	/* (non-Javadoc)
	 * 
	 * @see fc.util.connection.MessageConnection#getRemoteSocketAddress() */
	public String getRemoteSocketAddress()
	{
		return remoteAddress;
	}

	/* (non-Javadoc)
	 * 
	 * @see fc.util.connection.MessageConnection#readLine() */
	public String readLine() throws IOException
	{
		if (this.is == null) getIs();
		int cur = -1;
		StringBuffer buf = new StringBuffer();
		while ((cur = is.read()) != -1 && cur != TransmitLib.NEW_LINE)
		{
			buf.append((char) cur);
		}
		// An empty line and end of stream both give null, so callers can't tell them apart.
		if (buf.length() == 0) return null;
		return buf.toString();
	}

	/* (non-Javadoc)
	 * 
	 * @see fc.util.connection.MessageConnection#readDataLine() */
	public byte[] readDataLine() throws IOException
	{
		if (this.is == null) getIs();
		int cur = -1;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		while ((cur = is.read()) != -1 && cur != TransmitLib.NEW_LINE)
		{
			buf.write(cur);
		}
		// Unlike readLine, this returns an empty array rather than null at end of stream or on an
		// empty line.
		return buf.toByteArray();

	}

	/* (non-Javadoc)
	 * 
	 * @see fc.util.connection.MessageConnection#writeDataLine(byte[]) */
	public void writeDataLine(byte[] data) throws IOException
	{
		if (this.os == null) getOs();
		if (data == null || data.length < 1) return;
		os.write(data);
		os.write(TransmitLib.NEW_LINE);
		os.flush();
	}

	/* (non-Javadoc)
	 * 
	 * @see fc.util.connection.MessageConnection#readVarField() */
	public byte[] readVarField() throws IOException
	{
		if (this.is == null) getIs();
		String lengthString = readLine();
		if (lengthString == null) return null;
		// A non-numeric length line throws NumberFormatException out of this method.
		int length = Integer.parseInt(lengthString);
		if (length <= 0) { return null; }
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 8192));
		int cur = 0;
		int i;
		// If the stream ends early the loop stops and fewer than length bytes are returned,
		// without an error.
		for (i = 0; i < length && (cur = is.read()) != -1; i++)
		{
			data.write(cur);
		}
		return data.toByteArray();
	}

	/* (non-Javadoc)
	 * 
	 * @see fc.util.connection.MessageConnection#writeVarField(byte[]) */
	public void writeVarField(byte[] data) throws IOException
	{
		if (this.os == null) getOs();
		if (data == null || data.length < 1) return;

		// For a 3-byte payload this writes "3\n", the payload, then the newline added by
		// writeDataLine, which also flushes.
		String length = data.length + "\n";
		os.write(length.getBytes());
		writeDataLine(data);
	}

}
