/*
 * Wraps a plain input and output stream pair in an encrypted message channel. Each constructor
 * starts a thread that restores or generates an RSA key pair and then sets initDone. The first
 * send or receive runs the handshake: it waits for that flag, exchanges public keys, moves a
 * symmetric key from initiator to responder, and trades one encrypted confirmation each way.
 * Afterwards each message is encrypted and sent as one length-prefixed field on the raw streams,
 * while the Connection stream and line methods all throw SecurityException.
 */
package fc.util.connection;

import fc.util.bytedb.ByteDb;
import fc.util.bytedb.SdbmByteDb;
import fc.util.crypto.CryptoComms;
import fc.util.crypto.PkEncryption;
import fc.util.crypto.SymmetricEncryption;
import fc.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * <h1> SecureConnection</h1>
 * 
 * A SecureConnection creates a new encrypted connection based on two given
 * unencrypted streams (ie from a Socket). Messages are sent and received
 * through it without consideration of the immediate details of encryption.
 * 
 * 
 */
public class SecureConnection implements MessageConnection
{

	PkEncryption pk = null;
	
	/**
	 * Set only when a database file is given; the key pair's four numbers are looked up in and
	 * written to it.
	 */
	ByteDb pkStorage = null;
	
	private static final String PUBKEY = "PUBLIC_KEY";
	private static final String PRIVKEY = "PRIVATE_KEY";
	
	/**
	 * Keys are PUBKEY or PRIVKEY plus MOD or EXP, e.g. "PUBLIC_KEY_MODULUS".
	 */
	private static final String MOD = "_MODULUS";
	private static final String EXP = "_EXPONENT";
	
	SymmetricEncryption symm = null;

	/**
	 * Written by the key thread and polled by handShake, hence volatile.
	 */
	volatile boolean initDone = false;

	/**
	 * Set in handShake's finally block, so it turns true even when the handshake throws, and
	 * waiting senders and receivers then go on.
	 */
	volatile boolean handShakeDone = false;

	/**
	 * Guarded by this and cleared by the first caller of handShake, so the handshake runs at most
	 * once.
	 */
	boolean doHandShake = true;

	private InputStream tempis;

	private OutputStream tempos;

	private boolean initiator;

	public SecureConnection(boolean initiator, InputStream in,
			OutputStream out)
	{
		this.initiator = initiator;
		tempis = in;
		tempos = out;
		new Thread()
		{
			public void run()
			{
				pk = new PkEncryption(createOrRestoreKeyPair());
				initDone = true;
			}
		}.start();

	}
	
	public SecureConnection(boolean initiator, InputStream in,
			OutputStream out, final File database)
	{
		this.initiator = initiator;
		tempis = in;
		tempos = out;
		new Thread()
		{
			public void run()
			{
				pk = new PkEncryption(createOrRestoreKeyPair(database));
				initDone = true;
			}
		}.start();

	}
	
	private AsymmetricCipherKeyPair createOrRestoreKeyPair() 
	{
		return createOrRestoreKeyPair(null);
	}
	
	/**
	 * A stored pair is used only when all four values are present; otherwise a new pair is
	 * generated and, when a store exists, saved.
	 */
	private AsymmetricCipherKeyPair createOrRestoreKeyPair(File database) 
	{	
		AsymmetricCipherKeyPair kp = null;
		if ((database != null) ) {
			pkStorage = new SdbmByteDb(database, false);
			byte[] temp = pkStorage.lookup(PUBKEY+MOD);
			if (temp != null) {
				// BigInteger(byte[]) reads the two's-complement form that toByteArray writes
				// below, so stored values come back unchanged.
				BigInteger pubMod = new BigInteger(temp);
				temp = pkStorage.lookup(PUBKEY+EXP);
				if (temp != null) {
					BigInteger pubExp = new BigInteger(temp);
					temp = pkStorage.lookup(PRIVKEY+MOD);
					if (temp != null) {
						BigInteger privMod = new BigInteger(temp);
						temp = pkStorage.lookup(PRIVKEY+EXP);
						if (temp != null) {
							BigInteger privExp = new BigInteger(temp);
							kp = PkEncryption.createKeyPair(new BigInteger[] {
								privMod, privExp, pubMod, pubExp
							});
						}
					}
				}
			}
		}
		if (kp == null) {
			kp = PkEncryption.generateKeyPair();
			RSAKeyParameters pub = (RSAKeyParameters)kp.getPublic();
			RSAKeyParameters priv = (RSAKeyParameters)kp.getPrivate();
			if (pkStorage != null) {
				pkStorage.update(PUBKEY+MOD, pub.getModulus().toByteArray());
				pkStorage.update(PUBKEY+EXP, pub.getExponent().toByteArray());
				pkStorage.update(PRIVKEY+MOD, priv.getModulus().toByteArray());
				pkStorage.update(PRIVKEY+EXP, priv.getExponent().toByteArray());
			}
		}
		
		return kp;
	}

	protected void handShake() throws IOException
	{
		synchronized (this)
		{
			// Only the first caller goes on; a later caller returns at once and its send or
			// receive then waits on handShakeDone.
			if (!doHandShake) return;
			doHandShake = false;
		}
		// Nothing notifies this monitor, so the loop polls initDone every 100 ms; an interrupt is
		// printed and the wait continues.
		while (true)
		{
			synchronized (this)
			{
				if (initDone) break;
				try
				{
					this.wait(100);
				}
				catch (InterruptedException e)
				{

					e.printStackTrace();
				}
			}
		}

		try
		{
			long start = System.currentTimeMillis();
			CryptoComms.PublicKeyExchange(pk, tempis, tempos, initiator);
			if (initiator)
			{
				symm = new SymmetricEncryption();
				CryptoComms.transmitSymmetricKey(symm, pk, tempos);
			}
			else
			{
				symm = CryptoComms.receiveSymmetricKey(pk, tempis);
			}
			if (symm == null) throw new IOException("Key exchange failed");
			// The responder sends its confirmation first and the initiator reads it before
			// replying, so the two sides never both wait to read.
			if (initiator)
			{
				@SuppressWarnings("unused")
				String s = new String(this.recvBlock());
				this.sendBlock("Confirmation received.".getBytes());
			}
			else
			{
				this.sendBlock("Encryption enabled.".getBytes());
				@SuppressWarnings("unused")
				String s = new String(this.recvBlock());
			}
			Log.info("Handshake completed in "
					+ (System.currentTimeMillis() - start) + " ms.");
			Log.info("[SC " + (initiator ? "Client" : "Server")
					+ "] encryption enabled.");
		}
		finally
		{
			handShakeDone = true;
		}
	}

	public void sendMessage(String msg) throws IOException
	{
		this.sendMessage(msg.getBytes());
	}

	public void sendMessage(byte[] msg) throws IOException
	{
		// doHandShake is read here without the lock; handShake rechecks it under the lock.
		if (doHandShake) handShake();

		while (true)
		{
			synchronized (this)
			{
				if (handShakeDone) break;
				try
				{
					this.wait(100);
				}
				catch (InterruptedException e)
				{

					e.printStackTrace();
				}
			}
		}

		sendBlock(msg);
	}

	public byte[] receiveMessage() throws IOException
	{
		if (doHandShake) handShake();

		while (true)
		{
			synchronized (this)
			{
				if (handShakeDone) break;
				try
				{
					this.wait(100);
				}
				catch (InterruptedException e)
				{

					e.printStackTrace();
				}
			}
		}

		return recvBlock();
	}

	private void sendBlock(byte[] block) throws IOException
	{
		try
		{
			TransmitLib.writeVarField(symm.encrypt(block), tempos);
		}
		catch (CryptoException ce)
		{
			throw new IOException(ce.toString());
		}
	}

	private byte[] recvBlock() throws IOException
	{
		try
		{
			byte[] field = TransmitLib.readVarField(tempis);
			// Null from end of stream or a zero-length field is passed through without decrypting.
			if (field == null) { return null; }
			return symm.decrypt(field);
		}
		catch (CryptoException ce)
		{
			throw new IOException(ce.toString());
		}
	}

	public void close() throws IOException
	{
		if (tempis != null) tempis.close();
		if (tempos != null) tempos.close();
	}

	public String getRemoteSocketAddress()
	{
		// Always null; the wrapped streams carry no address.
		return null;
	}

	public InputStream getIs() throws IOException
	{
		throw new SecurityException(
				"Direct streams for SecureConnection not allowed!");
	}

	public OutputStream getOs() throws IOException
	{
		throw new SecurityException(
				"Direct streams for SecureConnection not allowed!");
	}

	public byte[] readDataLine() throws IOException
	{
		throw new SecurityException(
				"Direct read for SecureConnection not allowed!");
	}

	public String readLine() throws IOException
	{
		throw new SecurityException(
				"Direct read for SecureConnection not allowed!");
	}

	public byte[] readVarField() throws IOException
	{
		throw new SecurityException(
				"Direct read for SecureConnection not allowed!");
	}

	public void writeDataLine(byte[] data) throws IOException
	{
		throw new SecurityException(
				"Direct write for SecureConnection not allowed!");
	}

	public void writeVarField(byte[] data) throws IOException
	{
		throw new SecurityException(
				"Direct write for SecureConnection not allowed!");
	}

}
