package sun.security.mscapi;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;

import se.assembla.jce.provider.ms.MSKeyStore;

/**
 * Stand-in for the JDK's Windows-only SunMSCAPI provider: KeyStore
 * "Windows-MY" over the store stand-in MSKeyStore, and Signature
 * "SHA256withRSA", handed on to the JDK's. Registered as on Windows, through
 * stubs/windows-my.security (-Djava.security.properties).
 */
public class SunMSCAPI extends Provider {

	public SunMSCAPI() {
		super("SunMSCAPI", "1.0", "Windows MY store stand-in");
		put("KeyStore.Windows-MY", MSKeyStore.class.getName());
		putService(new Service(this, "Signature", "SHA256withRSA", Signature.class.getName(), null, null) {
			public Object newInstance(Object param) throws NoSuchAlgorithmException {
				return Signature.getInstance("SHA256withRSA", Security.getProvider("SunRsaSign"));
			}
		});
	}
}
