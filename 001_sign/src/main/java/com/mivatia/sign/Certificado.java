/*
 * Writes the common name of each certificate in the Windows "MY" store to pw_alias.txt in the temp
 * folder, one per line. The store is read through the MSProvider inserted at position 2.
 */
package com.mivatia.sign;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import se.assembla.jce.provider.ms.MSProvider;

/**
 * Classe refente a um Certificado
 */
public class Certificado
{

    /**
     * Função para adquirir os certificados instalados no caso de Windows
     *
     **/
    public static void recordCertificates() throws Exception
    {

        // insira um novo arquivo texto
        File file = new File(System.getProperty("java.io.tmpdir") + File.separator + "pw_alias.txt");

        // Deleting the old file first means the append-mode writer starts empty, so only this
        // run's names remain.
        if (file.exists())
        {
          file.delete();
        }

        // seta propriedades para escrita do arquivo
        FileWriter writer = new FileWriter(file, true);
        PrintWriter saida = new PrintWriter(writer);

        Security.insertProviderAt(new MSProvider(), 2);

        CertStore store = CertStore.getInstance("MY", new CollectionCertStoreParameters(), "assembla");

        Collection c = store.getCertificates(null);

        Iterator i = c.iterator();
        while (i.hasNext())
        {
            X509Certificate x509Cert = (X509Certificate) i.next();
            String certificado = x509Cert.toString();

            // The name runs from just after the first "CN=" in the certificate's text form up to
            // the next line break, and is cut at a comma found after the first character. For
            // example, "CN=Servidor A, OU=TI" yields "Servidor A".
            int posCN = certificado.indexOf("CN=") + 3;
            int posBN = certificado.indexOf("\n", certificado.indexOf("CN="));
            String cn = certificado.substring(posCN, posBN);

            if (cn.indexOf(",") > 0)
            {
                cn = cn.substring(0, cn.indexOf(","));
            }
            saida.println(cn);
        }

        // fecha os objetos do escritor de arquivos
        saida.close();
        writer.close();
    }
}
