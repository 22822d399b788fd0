/*
 * Writes the display names of the Windows personal certificate store to pw_alias.txt in the temp
 * directory, one per line, either from its own main or from AssinaPdf's -lista mode. Names come
 * from AssinaPdf.getNome over the aliases sorted alphabetically, the order AssinaPdf's args[6]
 * position also uses, so line n of the file matches position n.
 */
package com.mivatia.sign;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import se.assembla.jce.provider.ms.MSProvider;

public class Certificado {
	public static void main(String[] args)  {
		try {
			recordCertificates();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void recordCertificates() throws Exception {
		try {
			File file = new File(System.getProperty("java.io.tmpdir") + File.separator + "pw_alias.txt");
			System.out.println(file.getAbsolutePath());
	        // Delete-then-append leaves the file holding only this run's list.
	        if (file.exists()) {
	            file.delete();
	        }
	        FileWriter writer = new FileWriter(file, true);
	        PrintWriter saida = new PrintWriter(writer);

			AssinaPdf.unregisterProvider((new MSProvider()).getName());
			AssinaPdf.unregisterProvider("BC");
			Security.addProvider(new BouncyCastleProvider());
			KeyStore ks = KeyStore.getInstance("Windows-MY");
			ks.load(null,null);
			Enumeration<String> eAlias = ks.aliases();
			ArrayList<String> list = Collections.list(eAlias);
			Collections.sort(list);
			eAlias = Collections.enumeration(list);
			while (eAlias.hasMoreElements()) {
				saida.println(AssinaPdf.getNome(ks.getCertificate(eAlias.nextElement())));
			}
			  
		    saida.close();
		    writer.close();
			
		} catch (Exception e) {
			// Any failure is wrapped and rethrown; finally removes only the MS provider, so BC
			// stays registered.
			throw new Exception(e);
		}finally{
			AssinaPdf.unregisterProvider((new MSProvider()).getName());
		}
	}
}
