/*
 * Builds JSSE key and trust managers from JKS files on disk, using the platform's default factory
 * algorithms. Both go through loadKeyStore, which opens the path, loads it with the store password
 * and closes the stream.
 */
package fr.raltara.connecteur.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLUtils {

	private SSLUtils() {

	}

	public static KeyManager[] createKeyManagers(String path, String storePassword, String keyPassword)
			throws IOException, GeneralSecurityException {
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// keyPassword unlocks the private keys inside the store and is separate from the store
		// password used to load it. A null password fails on toCharArray.
		factory.init(loadKeyStore(path, storePassword), keyPassword.toCharArray());
		return factory.getKeyManagers();
	}

	public static TrustManager[] createTrustManagers(String path, String storePassword)
			throws IOException, GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(loadKeyStore(path, storePassword));
		return factory.getTrustManagers();
	}

	private static KeyStore loadKeyStore(String path, String storePassword) throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, storePassword.toCharArray());
		}
		return keyStore;
	}
}
