/*
 * Runs the GenericConnection protocol over a TCP socket, either opened here to a host and port or
 * already accepted. Messages are single length-prefixed fields written through TransmitLib
 * straight to the socket streams.
 */
package fc.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class StandardConnection extends GenericConnection
{

	protected Socket sc = null;

	protected String host;

	protected int port;

	protected StandardConnection(String host, int port) throws IOException
	{
		super(host, port);
		this.host = host;
		this.port = port;
		initConnection();

	}

	protected void initConnection() throws IOException
	{
		sc = new Socket(host, port);
		System.out.println("[StandardC IC] Connection initialized: " + sc);
	}

	/**
	 * This path leaves remoteAddress null, so getRemoteSocketAddress returns null for accepted
	 * sockets.
	 */
	protected StandardConnection(Socket conn) throws IOException
	{
		sc = conn;
	}

	public static GenericConnection open(String host, int port)
			throws IOException
	{
		return new StandardConnection(host, port);
	}

	public void close() throws IOException
	{
		sc.close();
	}

	protected InputStream openIs() throws IOException
	{
		return sc.getInputStream();
	}

	protected OutputStream openOs() throws IOException
	{
		return sc.getOutputStream();
	}

	public String getRemoteSocketAddress()
	{
		return remoteAddress;
	}

	public void sendMessage(String msg) throws IOException
	{
		this.sendMessage(msg.getBytes());
	}

	public void sendMessage(byte[] msg) throws IOException
	{
		// Uses sc.getOutputStream() directly instead of the cached os; an empty or null message
		// writes nothing.
		TransmitLib.writeVarField(msg, sc.getOutputStream());
	}

	public byte[] receiveMessage() throws IOException
	{
		return TransmitLib.readVarField(sc.getInputStream());
	}

}
