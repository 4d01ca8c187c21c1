package fc.util.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import fc.dessy.api.SecureRemoteApi;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.bytedb.SdbmByteDb;
import fc.util.crypto.CryptoComms;
import fc.util.crypto.PkEncryption;
import fc.util.crypto.SymmetricEncryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.junit.Test;

public class SecureConnectionTest {

	/** The server's public key on the last connection. */
	private static RSAKeyParameters serverKey;

	/** One encrypted request and its echo over a real socket, the server keys kept in the db. */
	private static String roundTrip(final SecureServer server, String msg) throws Exception {
		Thread t = new Thread() {
			public void run() {
				try {
					MessageConnection c = server.accept();
					c.sendMessage("echo " + new String(c.receiveMessage()));
					serverKey = ((SecureConnection) c).pk.getPublicKey();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		Connection raw = StandardConnection.open("localhost", server.ss.getLocalPort());
		SecureConnection client = new SecureConnection(true, raw.getIs(), raw.getOs());
		client.sendMessage(msg);
		String reply = new String(client.receiveMessage());
		t.join();
		return reply;
	}

	@Test
	public void encryptedExchangeKeepsServerKeyPair() throws Exception {
		File db = Files.createTempDirectory("keys").toFile();
		SecureServer server = (SecureServer) SecureServer.create(0, db);
		assertEquals("echo hello", roundTrip(server, "hello"));
		RSAKeyParameters first = serverKey;
		byte[] modulus = new SdbmByteDb(db, false).lookup("PUBLIC_KEY_MODULUS");
		assertNotNull(modulus);

		assertEquals("echo again", roundTrip(server, "again"));
		server.close();
		// the second connection restored the stored pair, as it was, instead of making a new one
		assertEquals(true, Arrays.equals(modulus, new SdbmByteDb(db, false).lookup("PUBLIC_KEY_MODULUS")));
		assertEquals(first.getModulus(), serverKey.getModulus());
		assertEquals(first.getExponent(), serverKey.getExponent());
	}

	/** The session key as the client sends it: only the server reads it, whole, and never twice alike. */
	@Test
	public void sessionKeyIsReadableByTheServerAlone() throws Exception {
		PkEncryption client = new PkEncryption(), server = new PkEncryption(), observer = new PkEncryption();
		client.setRemotePublicKey(server.getPublicKey());
		server.setRemotePublicKey(client.getPublicKey());
		observer.setRemotePublicKey(client.getPublicKey());
		byte[] key = new byte[16];
		key[1] = 7; // a leading zero byte
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		CryptoComms.transmitSymmetricKey(new SymmetricEncryption(key), client, wire);
		CryptoComms.transmitSymmetricKey(new SymmetricEncryption(key), client, wire);
		byte[] sent = wire.toByteArray();
		assertEquals(true, Arrays.equals(key, CryptoComms.receiveSymmetricKey(server, new ByteArrayInputStream(sent)).getKey()));
		SymmetricEncryption seen;
		try {
			seen = CryptoComms.receiveSymmetricKey(observer, new ByteArrayInputStream(sent));
		} catch (org.bouncycastle.crypto.DataLengthException e) {
			seen = null; // the block is larger than the observer's modulus
		}
		assertEquals(true, seen == null || !Arrays.equals(key, seen.getKey()));
		int half = sent.length / 2;
		assertFalse(Arrays.equals(Arrays.copyOf(sent, half), Arrays.copyOfRange(sent, half, sent.length)));
	}

	/** A peer that hangs up during the key exchange fails the first message with an IOException. */
	@Test
	public void handshakeWithAClosedPeerFails() throws Exception {
		for (boolean initiator : new boolean[] {true, false}) {
			SecureConnection c = new SecureConnection(initiator, new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
			try {
				if (initiator) c.sendMessage("hello"); else c.receiveMessage();
				fail("no IOException");
			} catch (IOException e) {
				// the exchange failed
			}
		}
	}

	/** Two var fields in a row, then the end of the stream. */
	@Test
	public void connectionReadsVarFieldsToTheEnd() throws Exception {
		GenericConnection c = new StandardConnection((java.net.Socket) null) {
			protected java.io.InputStream openIs() { return new ByteArrayInputStream("3\nabc2\nde".getBytes()); }
		};
		assertEquals("abc", new String(c.readVarField()));
		assertEquals("de", new String(c.readVarField()));
		assertEquals(null, c.readVarField());
	}

	@Test
	public void remoteApiServesOnARootWithoutSystemFolder() throws Exception {
		ServerConfig.ROOT_FOLDER_FILE = Files.createTempDirectory("bare-root").toFile();
		final SecureServer[] server = new SecureServer[1];
		new SecureRemoteApi(0) {
			{
				createServer();
				server[0] = (SecureServer) ss;
			}
		};
		// no connection db: the keys are made for this run only
		assertEquals("echo hi", roundTrip(server[0], "hi"));
		server[0].close();
	}
}
