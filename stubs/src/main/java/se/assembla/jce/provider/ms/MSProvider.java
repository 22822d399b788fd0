package se.assembla.jce.provider.ms;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Stand-in for the assembla MS CryptoAPI provider (name "assembla"), which
 * reads the Windows certificate store: KeyStore "msks" and CertStore "MY",
 * both over the store stand-in MSKeyStore.
 */
public class MSProvider extends Provider {

	public MSProvider() {
		super("assembla", "1.0", "Windows MY store stand-in");
		put("KeyStore.msks", MSKeyStore.class.getName());
		put("CertStore.MY", MyCertStore.class.getName());
	}

	/** The certificates of the store's key entries. */
	public static class MyCertStore extends CertStoreSpi {

		public MyCertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
			super(params);
		}

		public Collection<Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {
			Collection<Certificate> certs = new ArrayList<Certificate>();
			try {
				KeyStore ks = MSKeyStore.open();
				for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
					String alias = e.nextElement();
					Certificate cert = ks.getCertificate(alias);
					if (ks.isKeyEntry(alias) && (selector == null || selector.match(cert))) {
						certs.add(cert);
					}
				}
			} catch (Exception e) {
				throw new CertStoreException(e);
			}
			return certs;
		}

		public Collection<CRL> engineGetCRLs(CRLSelector selector) {
			return Collections.emptyList();
		}
	}
}
