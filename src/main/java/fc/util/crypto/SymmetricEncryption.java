/*
 * Encrypts and decrypts byte arrays with one AES key held by the instance, which is either random
 * or given. encrypt draws a fresh IV for each call and puts it in front of the output, and decrypt
 * splits that prefix off again. Both pass through run, which builds a new padded CBC cipher every
 * time, so calls share only the key and the static random source.
 */
package fc.util.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Session cipher: AES-128 in CBC mode with PKCS7 padding. Each message carries its own random IV
 * in front of the cipher text.
 */
public class SymmetricEncryption {
	/**
	 * Sixteen bytes is the AES block size, the IV length and the random key's length (AES-128).
	 */
	private static final int BLOCK = 16;
	private static final SecureRandom random = new SecureRandom();
	private final byte[] key;

	/** A random key. */
	public SymmetricEncryption() {
		key = new byte[BLOCK];
		random.nextBytes(key);
	}

	public SymmetricEncryption(byte[] key) {
		// Cloned so later changes to the caller's array do not alter this key.
		this.key = key.clone();
	}

	public byte[] getKey() {
		return key.clone();
	}

	public byte[] encrypt(byte[] plain) throws CryptoException {
		byte[] iv = new byte[BLOCK];
		random.nextBytes(iv);
		// The output is the IV followed by the cipher text: a 5-byte message pads to 16 bytes,
		// giving 32 in all, while a 16-byte message gains a full padding block, giving 48.
		byte[] body = run(true, iv, plain, 0, plain.length);
		byte[] out = new byte[BLOCK + body.length];
		System.arraycopy(iv, 0, out, 0, BLOCK);
		System.arraycopy(body, 0, out, BLOCK, body.length);
		return out;
	}

	public byte[] decrypt(byte[] crypted) throws CryptoException {
		if (crypted.length < BLOCK)
			throw new CryptoException("message too short");
		byte[] iv = new byte[BLOCK];
		System.arraycopy(crypted, 0, iv, 0, BLOCK);
		return run(false, iv, crypted, BLOCK, crypted.length - BLOCK);
	}

	private byte[] run(boolean encrypt, byte[] iv, byte[] in, int off, int len) throws CryptoException {
		BufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(AESEngine.newInstance()));
		c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		// getOutputSize is an upper bound; on decryption the removed padding makes n smaller, and
		// the copy below trims the array to n.
		byte[] out = new byte[c.getOutputSize(len)];
		int n = c.processBytes(in, off, len, out, 0);
		n += c.doFinal(out, n);
		if (n == out.length)
			return out;
		byte[] r = new byte[n];
		System.arraycopy(out, 0, r, 0, n);
		return r;
	}
}
