/*
 * Keeps every generated pair in one static alias map that all Generator and Store instances share,
 * so a store sees any pair generated before it, until that alias is deleted or the provider is
 * uninstalled.
 */
package com.belrito.android.xsilibrary.util;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Android's key store (the "AndroidKeyStore" JCA provider), which Robolectric lacks:
 * KeyPairGenerator "RSA" makes a JDK RSA pair for the alias of a KeyPairGeneratorSpec and keeps it
 * in memory; KeyStore "AndroidKeyStore" gives its private key and a certificate of its public key.
 */
public final class AndroidKeyStoreStandIn extends Provider {

	private static final String NAME = "AndroidKeyStore";
	private static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();

	private AndroidKeyStoreStandIn() {
		super(NAME, "1.0", "stand-in for Android's key store");
		putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Store();
			}
		});
		putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Generator();
			}
		});
	}

	public static void install() {
		Security.addProvider(new AndroidKeyStoreStandIn());
	}

	/** Removes the provider and forgets every key pair. */
	public static void uninstall() {
		Security.removeProvider(NAME);
		PAIRS.clear();
	}

	private static final class Generator extends KeyPairGeneratorSpi {
		private String alias;

		@Override
		public void initialize(int keySize, SecureRandom random) {
			throw new UnsupportedOperationException("needs a KeyPairGeneratorSpec");
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
			alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
		}

		@Override
		public KeyPair generateKeyPair() {
			try {
				KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
				// Android's generator uses the spec's key size, subject, serial number and dates
				// for the pair and its certificate; this stub ignores all of them and always makes
				// a 2048-bit RSA pair.
				rsa.initialize(2048);
				KeyPair pair = rsa.generateKeyPair();
				PAIRS.put(alias, pair);
				return pair;
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static final class PublicKeyCertificate extends Certificate {
		private final PublicKey key;

		PublicKeyCertificate(PublicKey key) {
			super("StandIn");
			this.key = key;
		}

		@Override
		public PublicKey getPublicKey() {
			return key;
		}

		@Override
		public byte[] getEncoded() {
			return key.getEncoded();
		}

		@Override
		public void verify(PublicKey key) {
		}

		@Override
		public void verify(PublicKey key, String sigProvider) {
		}

		@Override
		public String toString() {
			return "certificate of " + key;
		}
	}

	private static final class Store extends KeyStoreSpi {
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return PAIRS.containsKey(alias);
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			KeyPair pair = PAIRS.get(alias);
			return pair == null ? null : pair.getPrivate();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			KeyPair pair = PAIRS.get(alias);
			return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Certificate certificate = engineGetCertificate(alias);
			return certificate == null ? null : new Certificate[] {certificate};
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return PAIRS.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(PAIRS.keySet());
		}

		@Override
		public int engineSize() {
			return PAIRS.size();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			PAIRS.remove(alias);
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			// Android gives the entry's creation date; this stub always gives null.
			return null;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
