/*
 * Symmetric text cipher. sencrypt encodes a string as UTF-8, encrypts it with SEED in CBC mode
 * with PKCS#7 padding under a fixed key and IV, and Base64-encodes the result; sdecryptutf undoes
 * those steps. Both go through one helper that builds a fresh cipher per call, so calls share no
 * cipher state and instances hold none.
 */
package com.midador.bsks_abookn;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The request cipher of the survey server: KISA's SEED in CBC mode with PKCS#7 padding, the
 * ciphertext sent as Base64 text.
 */
public class kisa {
	/**
	 * 16 bytes each, the key length of SEED and its block size.
	 */
	private static final byte[] KEY = {0x01, 0x72, 0x0C, 0x56, 0x66, (byte) 0xc7, (byte) 0xc5, (byte) 0x96, (byte) 0xc2, (byte) 0xcb, 0x05, (byte) 0xEF, 0x6F, (byte) 0xfc, 0x20, 0x11};
	private static final byte[] IV = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};

	private static byte[] seed(boolean encrypt, byte[] input) throws InvalidCipherTextException {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(KEY), IV));
		// An upper bound that includes a padding block. For example, 20 bytes encrypt to 32, and
		// 16 bytes also give 32, because PKCS#7 always pads.
		byte[] output = new byte[cipher.getOutputSize(input.length)];
		int length = cipher.processBytes(input, 0, input.length, output, 0);
		length += cipher.doFinal(output, length);
		// When decrypting, the bound still counts the padding that doFinal strips, so the array is
		// cut to the bytes actually written.
		return Arrays.copyOf(output, length);
	}

	public String sencrypt(String plaintext) throws UnsupportedEncodingException {
		try {
			// A null plaintext throws NullPointerException from getBytes.
			return Base64.toBase64String(seed(true, plaintext.getBytes("UTF-8")));
		} catch (InvalidCipherTextException e) {
			// Padding is only checked when decrypting.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives "" for a text that is not Base64 or not encrypted with this key.
	 */
	public String sdecryptutf(String ciphertext) throws UnsupportedEncodingException {
		try {
			// Malformed Base64, a length that is not whole 16-byte blocks, or bad padding all end
			// in the catch. Empty text gives zero bytes, which have no block to unpad, so it also
			// gives "".
			return new String(seed(false, Base64.decode(ciphertext)), "UTF-8");
		} catch (InvalidCipherTextException | RuntimeException e) {
			return "";
		}
	}
}
