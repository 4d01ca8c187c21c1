package fc.util.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TransmitLib
{

	public static final int NEW_LINE = '\n';

	private static final int READ_CHUNK = 8192;

	private TransmitLib()
	{
	}

	public static String readLine(InputStream in) throws IOException
	{
		if (in == null) return null;
		int cur = -1;
		StringBuffer buf = new StringBuffer();
		while ((cur = in.read()) != -1 && cur != NEW_LINE)
		{
			buf.append((char) cur);
		}
		if (buf.length() == 0) return null;
		return buf.toString();
	}

	public static String bufRead(InputStream in) throws IOException
	{
		StringBuffer buf = new StringBuffer();
		int c = 0;
		while ((c = in.read()) != -1)
		{
			buf.append((char) c);
		}
		return buf.toString();
	}

	public static byte[] readVarField(InputStream in) throws IOException
	{
		if (in == null) return null;
		String lengthString = readLine(in);
		if (lengthString == null)
		{
			return null;
		}
		int length = 0;
		try
		{
			length = Integer.parseInt(lengthString);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		if (length <= 0) { return null; }

		ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream(Math.min(length, READ_CHUNK));
		byte[] chunk = new byte[Math.min(length, READ_CHUNK)];
		int dataReceived = 0;
		int bytesRead = 0;

		/*
		 * Read all data out of the stream or throw an exception. The InputStream
		 * interface states that read can return before having read everything
		 * in the stream, so we use a loop to make sure it has all been read.
		 */
		while (dataReceived < length)
		{

			bytesRead = in.read(chunk, 0, Math.min(chunk.length, length - dataReceived));
			if (bytesRead == -1)
			{
				throw new IOException("End of stream reached, " + "bytes left: "
						+ (length - dataReceived));
			}

			else
			{
				dataBuffer.write(chunk, 0, bytesRead);
				dataReceived += bytesRead;
			}
		}

		return dataBuffer.toByteArray();

	}

	public static void writeVarField(byte[] data, OutputStream out)
			throws IOException
	{
		if (out == null) return;
		if (data == null || data.length < 1) return;
		out.write((data.length + "").getBytes());
		out.write(NEW_LINE); // Terminates the length line
		out.write(data);
		out.flush();
	}
}
