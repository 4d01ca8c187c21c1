/*
 * Moves RSA public keys and an RSA-wrapped symmetric key over byte streams so two peers can switch
 * to symmetric encryption. transmitPublicKey writes a public key as two variable-length fields,
 * modulus then exponent, and receivePublicKey reads them into the receiver's remote-key slot;
 * PublicKeyExchange orders these two calls by role. The remote key must be set before
 * transmitSymmetricKey, because encryption uses it, and receiveSymmetricKey unwraps the key with
 * the local private key. runManualTest replays this sequence through in-memory buffers, while
 * runTest drives a local socket pair through SecureServer and SecureConnection.
 */
package fc.util.crypto;

import fc.util.connection.Connection;
import fc.util.connection.MessageConnection;
import fc.util.connection.SecureConnection;
import fc.util.connection.SecureServer;
import fc.util.connection.ServerConnection;
import fc.util.connection.StandardConnection;
import fc.util.connection.TransmitLib;
import fc.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Provides handy functions for using PkEncryption objects with
 * communications functionality in TransmitLib.
 *
 */
public class CryptoComms {
	public static final boolean debug = false;
	/**
	 * Only static methods are offered, so no instances can be created.
	 */
	private CryptoComms() {}

	public static void receivePublicKey(PkEncryption receiver, InputStream input) throws NumberFormatException, IOException {
		// The modulus field is read first because transmitPublicKey writes it first; reversing the
		// order on one side would load the exponent as the modulus.
		byte[] mb = TransmitLib.readVarField(input);
		if (mb == null) {
			Log.fatal("Could not receive modulus, got null!");
			return;
		}
		// new BigInteger(byte[]) reads big-endian two's complement, matching toByteArray on the
		// sender, so the leading zero byte that toByteArray adds for a high-bit modulus keeps the
		// value positive.
		BigInteger mod = new BigInteger(mb);
		mb = TransmitLib.readVarField(input);
		if (mb == null) {
			Log.fatal("Could not receive exponent, got null!");
			return;
		}
		BigInteger exp = new BigInteger(mb);
		// false marks the parameters as a public key, and any remote key the receiver held before
		// is replaced.
		receiver.setRemotePublicKey(new RSAKeyParameters(false, mod, exp));
	}

	public static void transmitPublicKey(PkEncryption source, OutputStream output) throws IOException {
		RSAKeyParameters pubKey = source.getPublicKey();
		byte[] pM = pubKey.getModulus().toByteArray();
		byte[] pE = pubKey.getExponent().toByteArray();

		// transmit public key
		TransmitLib.writeVarField(pM,output);
		TransmitLib.writeVarField(pE,output);
	}


	/**
	 * Peers must pass opposite initiator values, since the initiator writes first and the other
	 * side reads first; on blocking streams, two peers that both passed false would each wait in a
	 * read and neither would send.
	 */
	public static void PublicKeyExchange(PkEncryption local, InputStream remoteIn, OutputStream remoteOut, boolean initiator) throws IOException {
		if (initiator) {
			// transmit public keys
			transmitPublicKey(local, remoteOut);
			// receive their public keys
			receivePublicKey(local, remoteIn);
		} else {
			// receive their public keys
			receivePublicKey(local, remoteIn);
			// transmit public keys
			transmitPublicKey(local, remoteOut);
		}
	}

	public static void transmitSymmetricKey(SymmetricEncryption symm, PkEncryption encryption, OutputStream remoteOut) throws IOException {
		byte[] secretKey = symm.getKey();
		byte[] cryptedKey = null;
		try {
			// encrypt with the remote public key
			cryptedKey = encryption.encrypt(secretKey);
			// encrypt returns null when setRemotePublicKey was never called, so a skipped key
			// exchange surfaces here as an IOException instead of writing a field.
			if (cryptedKey == null) throw new IOException("No remote public key");
			// send the secret key
			TransmitLib.writeVarField(cryptedKey, remoteOut);
		} catch (InvalidCipherTextException  e) {
			e.printStackTrace();
		}
	}

	public static SymmetricEncryption receiveSymmetricKey(PkEncryption encryption, InputStream remoteIn) throws IOException {
		byte[] cryptedKey = null;
		try {
			// receive encrypted symmetric key, decrypt and create SymmetricEncryption object
			cryptedKey = TransmitLib.readVarField(remoteIn);
			// A null field from TransmitLib gives a null result, the same result a failed
			// decryption gives below.
			if (cryptedKey == null) return null;
			// Decrypting with this side's private key undoes the public-key wrap applied by
			// transmitSymmetricKey, and the plaintext becomes the key of the new
			// SymmetricEncryption.
			cryptedKey = encryption.decrypt(cryptedKey);
			return new SymmetricEncryption(cryptedKey);
		} catch (InvalidCipherTextException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void main(String[] args) {
		// Only a single argument equal to manual selects the in-memory test; no arguments, or any
		// other arguments, run the socket test.
		if (args != null && args.length == 1 && args[0] != null && args[0].equals("manual")) {
			runManualTest();
		} else {
			runTest();
		}
	}

	public static void runTest() {
		int PORT = 2004;
		try {
			// set up server
			final ServerConnection s = SecureServer.create(PORT);
			Connection c = StandardConnection.open("localhost", PORT);
			// client application info
			String m = "Application Message";
			// server connects
			new Thread() {
				public void run() {
					try {
						MessageConnection cc = s.accept();
						System.out.println("Server received: " + new String(cc.receiveMessage()));
						cc.sendMessage("Server Message");
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Throwable th) {
						th.printStackTrace();
						System.out.println("Server caught: " + th);
					}
				}
			}.start();
			// securely client connects
			SecureConnection sc = new SecureConnection(true, c.getIs(), c.getOs());
			sc.sendMessage(m);
			// show reply
			System.out.println("Application received: " + new String(sc.receiveMessage()));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
			System.out.println("Caught " + th + " in CryptoComms runTest");
		}
	}

	public static void runManualTest() {
		// sout collects what the server side writes and cout what the client side writes; each
		// read wraps a fresh ByteArrayInputStream over a snapshot of one buffer.
		ByteArrayOutputStream sout = new ByteArrayOutputStream();
		ByteArrayOutputStream cout = new ByteArrayOutputStream();
		
		PkEncryption pkClient = new PkEncryption();
		PkEncryption pkServer = new PkEncryption();
		
		try {
			// transmit public key client->server
			transmitPublicKey(pkClient, cout);
			// receive client public key server
			receivePublicKey(pkServer, new ByteArrayInputStream(cout.toByteArray()));

			// transmit public key server->client
			transmitPublicKey(pkServer, sout);
			// receive server public key at client
			receivePublicKey(pkClient, new ByteArrayInputStream(sout.toByteArray()));

			// Clearing between phases makes the next snapshot hold only the new phase's fields
			// rather than the public keys again.
			cout.reset();
			sout.reset();

			// The client makes the session key, wraps it with the server public key that pkClient
			// now holds, and pkServer unwraps it with its private key.
			SymmetricEncryption cSymm = new SymmetricEncryption();

			// transmit secret key client->server
			transmitSymmetricKey(cSymm, pkClient, cout);

			// receive secret key server<-client
			SymmetricEncryption sSymm = receiveSymmetricKey(pkServer, new ByteArrayInputStream(cout.toByteArray()));
	
			// both ready for symmetric encryption transmissions
			cout.reset();
			sout.reset();
	

			// transmit confirmation
			TransmitLib.writeVarField(sSymm.encrypt("Encryption enabled.".getBytes()),sout);

			// Text encrypted with the server's copy decrypts with the client's copy, which shows
			// that both objects share one key.
			String s = new String(cSymm.decrypt(TransmitLib.readVarField(new ByteArrayInputStream(sout.toByteArray()))));
			
			System.out.println("Server said: " + s);

			// confirm confirmation
			TransmitLib.writeVarField(cSymm.encrypt("Confirmation received.".getBytes()),cout);

			String r = new String(sSymm.decrypt(TransmitLib.readVarField(new ByteArrayInputStream(cout.toByteArray()))));

			System.out.println("Client reply: " + r);

			// reset streams, begin application traffic
			cout.reset();
			sout.reset();

			// transmit two messages from client
			TransmitLib.writeVarField(cSymm.encrypt("Application message 1.".getBytes()), cout);
			TransmitLib.writeVarField(cSymm.encrypt("Application message 2.".getBytes()),cout);
	
			// receive two messages at server
			ByteArrayInputStream client = new ByteArrayInputStream(cout.toByteArray());
			String one = new String(sSymm.decrypt(TransmitLib.readVarField(client)));
			String two = new String(sSymm.decrypt(TransmitLib.readVarField(client)));

			System.out.println("Client messages: " + one + "\n" + two);

			// send confirmation
			TransmitLib.writeVarField(sSymm.encrypt("Received messages.".getBytes()), sout);
	
			// receive confirmation
			String conf = new String(cSymm.decrypt(TransmitLib.readVarField(new ByteArrayInputStream(sout.toByteArray()))));
			

			System.out.println("Server confirmation: " + conf);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (CryptoException e) {
			e.printStackTrace();
		}
	}
}
