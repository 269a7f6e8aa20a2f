package com.belrito.android.xsilibrary.util;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.belrito.android.utils.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * RSA key pairs kept in the Android key store, one per alias. A text encrypted with the public key
 * of an alias is given back by decrypt with the same alias; the private key never leaves the key
 * store.
 */
public class CryptoUtils {

	private static final String TAG = Log.getTagClient(CryptoUtils.class);
	private static final String KEY_STORE = "AndroidKeyStore";
	private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final int KEY_VALIDITY_YEARS = 30;

	/**
	 * Returns the public key of the alias, making its key pair first when the key store has none.
	 */
	public static PublicKey getRsaPublicKey(Context ctx, String alias)
			throws GeneralSecurityException, IOException {
		KeyStore keyStore = loadKeyStore();
		if (keyStore.containsAlias(alias)) {
			return keyStore.getCertificate(alias).getPublicKey();
		}

		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, KEY_VALIDITY_YEARS);

		KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ctx)
				.setAlias(alias)
				.setSubject(new X500Principal("CN=" + alias))
				.setSerialNumber(BigInteger.ONE)
				.setStartDate(start.getTime())
				.setEndDate(end.getTime())
				.build();

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", KEY_STORE);
		generator.initialize(spec);
		return generator.generateKeyPair().getPublic();
	}

	/**
	 * @return the Base64 of the text encrypted with the alias' public key, or null on failure
	 */
	public static String encrypt(Context ctx, String alias, String clearText) {
		try {
			Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getRsaPublicKey(ctx, alias));
			return toBase64(cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			Log.e(TAG, "encrypt failed", e);
			return null;
		}
	}

	/**
	 * @return the text that encrypt gave as cipherText for the same alias, or null on failure
	 */
	public static String decrypt(String alias, String cipherText) {
		try {
			PrivateKey key = (PrivateKey) loadKeyStore().getKey(alias, null);
			Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] clear = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
			return new String(clear, StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.e(TAG, "decrypt failed", e);
			return null;
		}
	}

	/**
	 * Base64 on one line, without line breaks.
	 */
	public static String toBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	private static KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
		keyStore.load(null);
		return keyStore;
	}
}
