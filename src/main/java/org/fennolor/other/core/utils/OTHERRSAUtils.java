/*
 * Makes 1024-bit RSA key pairs from a SecureRandom source and decrypts data with a private key.
 */
package org.fennolor.other.core.utils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;

public final class OTHERRSAUtils {

	public static final int KEY_SIZE = 1024;

	public static KeyPair generateKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(KEY_SIZE, new SecureRandom());
		return generator.generateKeyPair();
	}

	/**
	 * RSA with PKCS#1 v1.5 padding.
	 */
	public static byte[] decrypt(PrivateKey key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// The input must fit the key's modulus, which is 128 bytes for a 1024-bit key. A wrong key
		// or bad padding throws.
		return cipher.doFinal(data);
	}
}
