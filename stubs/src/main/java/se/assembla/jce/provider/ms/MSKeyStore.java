package se.assembla.jce.provider.ms;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the Windows "MY" certificate store, which only Windows has.
 * The store is a PKCS#12 file named by the system property windows.my and
 * opened with the password in windows.my.password; its key entries are the
 * store's certificates. As the Windows store does, getKey returns the entry's
 * key whatever password the caller passes. Read-only.
 */
public class MSKeyStore extends KeyStoreSpi {

	private KeyStore store;

	private static char[] password() {
		return System.getProperty("windows.my.password", "").toCharArray();
	}

	/** Opens the store file named by windows.my. */
	public static KeyStore open() throws IOException {
		try (InputStream in = new FileInputStream(System.getProperty("windows.my"))) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password());
			return ks;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void engineLoad(InputStream stream, char[] password) throws IOException {
		store = open();
	}

	public Key engineGetKey(String alias, char[] password) {
		try {
			return store.getKey(alias, password());
		} catch (Exception e) {
			return null;
		}
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		return call(() -> store.getCertificateChain(alias));
	}

	public Certificate engineGetCertificate(String alias) {
		return call(() -> store.getCertificate(alias));
	}

	public Date engineGetCreationDate(String alias) {
		return call(() -> store.getCreationDate(alias));
	}

	public Enumeration<String> engineAliases() {
		return call(store::aliases);
	}

	public boolean engineContainsAlias(String alias) {
		return call(() -> store.containsAlias(alias));
	}

	public int engineSize() {
		return call(store::size);
	}

	public boolean engineIsKeyEntry(String alias) {
		return call(() -> store.isKeyEntry(alias));
	}

	public boolean engineIsCertificateEntry(String alias) {
		return call(() -> store.isCertificateEntry(alias));
	}

	public String engineGetCertificateAlias(Certificate cert) {
		return call(() -> store.getCertificateAlias(cert));
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		throw new UnsupportedOperationException();
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
		throw new UnsupportedOperationException();
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) {
		throw new UnsupportedOperationException();
	}

	public void engineDeleteEntry(String alias) {
		throw new UnsupportedOperationException();
	}

	public void engineStore(OutputStream stream, char[] password) {
		throw new UnsupportedOperationException();
	}

	private interface Call<T> {
		T run() throws Exception;
	}

	private static <T> T call(Call<T> c) {
		try {
			return c.run();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
