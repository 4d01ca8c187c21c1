/*
 * Listens on a server socket and hands each accepted socket to a SecureConnection as the
 * non-initiating side, optionally with a key database file.
 */
package fc.util.connection;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

public class SecureServer implements ServerConnection
{

	protected int portnum = 0;

	protected ServerSocket ss;

	protected File database;
	
	
	protected SecureServer(int portnum, File database) throws IOException
	{
		this.portnum = portnum;
		this.database = database;
		init();
	}

	protected void init() throws IOException
	{
		ss = new ServerSocket(portnum);
	}

	/**
	 * Accept errors are printed and give null; the returned connection does its handshake on its
	 * first send or receive.
	 */
	public MessageConnection accept()
	{
		Connection c = null;
		try
		{
			c = new StandardConnection(ss.accept());
		}
		catch (IOException e1)
		{

			e1.printStackTrace();
		}
		SecureConnection sec = null;
		if (c == null) return null;
		try
		{
			sec = new SecureConnection(false, c.getIs(), c.getOs(), database);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return sec;

	}

	public void close()
	{
		try
		{
			ss.close();
		}
		catch (IOException e)
		{
			// Ignored
		}
	}

	/* (non-Javadoc)
	 * 
	 * @see fc.util.connection.ServerConnection#open(int) */
	public ServerConnection open(int portnum) throws IOException
	{
		// The new server gets no database, so its connections create a key pair without storing
		// it.
		return new SecureServer(portnum, null);
	}
	
	public static ServerConnection create(int portnum) throws IOException
	{
		return new SecureServer(portnum, null);
	}
	
	public static ServerConnection create(int portnum, File database) throws IOException
	{
		return new SecureServer(portnum, database);
	}
}
