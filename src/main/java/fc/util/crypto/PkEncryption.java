package fc.util.crypto;

import fc.util.log.Log;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * A class for asymmetric (Public Key) cryptography. 
 *
 */
public class PkEncryption {
	// arbitrary value can be any number >= 3 that is relatively prime to (p-1) and (q-1)
	public static String PUBLIC_EXPONENT = "65537";
	public static int STRENGTH_BITS = 2048;
	private AsymmetricCipherKeyPair pk = null;
	private CipherParameters remote = null;
	private AsymmetricBlockCipher eng = null;

	/**
	 * Instantiate a PkEncrpytion object with
	 * a new key pair.
	 */
	public PkEncryption() {
		AsymmetricCipherKeyPair keyPair = generateKeyPair();
		init(keyPair.getPrivate(), keyPair.getPublic());
	}

	/**
	 * Instantiate a PkEncryption object with
	 * the given full key pair.
	 * @param priv the private key
	 * @param pub the matching public key
	 */
	public PkEncryption(CipherParameters priv, CipherParameters pub) {
		init(priv, pub);
	}

	/**
	 * Instantiate a PkEncryption object with
	 * the given full key pair.
	 * @param pair Cipher parameter object from which to create full key pair.
	 */
	public PkEncryption(AsymmetricCipherKeyPair pair) {
		init(pair.getPrivate(), pair.getPublic());
	}

	private void init(CipherParameters priv, CipherParameters pub) {
		pk = new AsymmetricCipherKeyPair(pub, priv);
		// create RSA engine with OAEP padding
		eng = new OAEPEncoding(new RSAEngine());

		// initialize engine for private messages
		eng.init(true, pk.getPrivate());
	}


	/**
	 * Generate a private/public key pair 
	 */
	public static AsymmetricCipherKeyPair generateKeyPair() {
		// create random bit generator
		SecureRandom r = new SecureRandom();
		// create RSA key pair generator
		RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
		// create RSA parameters for key consruction
		RSAKeyGenerationParameters p = new RSAKeyGenerationParameters(new BigInteger(PUBLIC_EXPONENT), r, STRENGTH_BITS, 1);
		// initialize key generator with parameters
		gen.init(p);
		long st = System.currentTimeMillis();
		AsymmetricCipherKeyPair keyPair = gen.generateKeyPair();
		Log.info("Generated RSA key in " + (System.currentTimeMillis() - st) + "ms.");
		return keyPair;
	}

	/**
	 * This creates a PK Encryption key pair from an
	 * array of 4 BigIntegers that are used as cipher parameters.
	 *  p[0] = private modulus
	 *  p[1] = private exponent
	 *  p[2] = public modulus
	 *  p[3] = public exponent
	 * @param p BigInteger array of parameters for creating key.
	 */
	public static AsymmetricCipherKeyPair createKeyPair(BigInteger[] p) {
		if (p != null && p.length == 4) {
			for (int i=0; i<p.length; i++) {
				if (p[i] == null) return null;
			}
			return new AsymmetricCipherKeyPair(new RSAKeyParameters(false, p[2], p[3]), new RSAKeyParameters(false, p[0], p[1]));
		}
		return null;
	}

	/**
	 * @return the public key associated with this object.
	 */
	public RSAKeyParameters getPublicKey() {
		return (RSAKeyParameters)pk.getPublic();
	}

	/**
	 * Set the remote public key.
	 * @param r Cipher parameters to be used as remote public key.
	 */
	public void setRemotePublicKey(CipherParameters r) {
		remote = r;
	}

	/**
	 * @return the decrypted version of this message direct from the remote host.
	 * @param message The byte array encrypted by the remote host with this host's public key.
	 * @throws InvalidCipherTextException If the message is corrupted.
	 */
	public byte[] decrypt(byte[] message) throws InvalidCipherTextException {
		eng.init(false, pk.getPrivate());
		return eng.processBlock(message, 0, message.length);
	}

	/**
	 * Encrypt the message for delivery to the remote host.
	 * @return the array of bytes encoding this message 
	 * fully encrypted with the remote host's public key, or null without one
	 * @param message message to encrypt for the remote host.
	 * @throws InvalidCipherTextException If the encryption process corrupts the data.
	 */
	public byte[] encrypt(byte[] message) throws InvalidCipherTextException {
		if (remote == null) return null;
		eng.init(true, remote);
		return eng.processBlock(message, 0, message.length);
	}

	public static void main(String[] args) {
		PkEncryption alice = new PkEncryption();
		PkEncryption bob = new PkEncryption();

		CipherParameters ap = alice.getPublicKey();
		CipherParameters bp = bob.getPublicKey();

		System.out.println("Alice sends " + ap + " to Bob");
		bob.setRemotePublicKey(ap);
		System.out.println("Bob sends " + bp + " to Alice");
		alice.setRemotePublicKey(bp);

		String am = "Hello Bob.";
		String bm = "Hello Alice.";

		try {
			byte[] ame = alice.encrypt(am.getBytes());
			byte[] bme = bob.encrypt(bm.getBytes());

			System.out.println("Alice sends " + ame + " to Bob");
			System.out.println("Bob decrypts " + ame + ": " + new String(bob.decrypt(ame)));

			System.out.println("Bob sends " + bme + " to Alice");
			System.out.println("Alice decrypts " + bme + ": " + new String(alice.decrypt(bme)));

		} catch (InvalidCipherTextException e) {
			e.printStackTrace();
		} 

	}

}
