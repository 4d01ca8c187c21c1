package fc.util.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import fc.dessy.api.SecureRemoteApi;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.bytedb.SdbmByteDb;

import java.io.File;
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
