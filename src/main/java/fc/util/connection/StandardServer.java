/*
 * Listens on a plain server socket and wraps each accepted socket in a StandardConnection; the
 * static create methods and open each build a new server.
 */
package fc.util.connection;

import fc.util.log.Log;

import java.io.IOException;
import java.net.ServerSocket;

public class StandardServer implements ServerConnection
{

	protected int portnum = 0;

	protected ServerSocket ss;
	
	/**
	 * Leaves ss null, so accept and close need a socket this instance never gets; open builds a
	 * new bound server instead.
	 */
	public StandardServer() 
	{
		this.portnum = 0;
		ss = null;
	}

	protected StandardServer(int portnum) throws IOException
	{
		this.portnum = portnum;
		init();
	}

	protected StandardServer(ServerSocket ss) throws IOException
	{
		this.ss = ss;
		this.portnum = ss.getLocalPort();
	}

	protected void init() throws IOException
	{
		ss = new ServerSocket(portnum);
	}

	/**
	 * An accept error is logged with the port and returns null instead of throwing.
	 */
	public MessageConnection accept()
	{
		try
		{
			return new StandardConnection(ss.accept());
		}
		catch (IOException e)
		{
			Log.log("Unable to accept a connection to " + portnum,
					Log.ERROR);
		}
		return null;
	}

	public void close()
	{
		try
		{
			ss.close();
		}
		catch (IOException e)
		{
			// Ignored.
		}
	}

	public static ServerConnection create(int portnum) throws IOException
	{
		return new StandardServer(portnum);
	}
	
	public static ServerConnection create(ServerSocket socket) throws IOException
	{
		return new StandardServer(socket);
	}

	public ServerConnection open(int portnum) throws IOException
	{
		return new StandardServer(portnum);
	}
}
