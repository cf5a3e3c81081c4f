package com.callenia.tokonda.android.communicator.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * AES encryption of the account credentials kept in TokondaDatabase, with the
 * application's key.
 */
public class SimpleCrypto {

	public static byte[] encrypt(SecretKey key, byte[] clear) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(clear);
	}

	public static byte[] decrypt(SecretKey key, byte[] encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(encrypted);
	}
}
