/*
 * Command-line tool that signs every listed file in one folder with one private key, or runs a
 * page-imposition, certificate-listing or concatenation mode instead. In signing mode, the key
 * store and key are loaded once and reused for each file. Each file is routed by extension: XML to
 * SignXML, text to AssinaTexto, .p7s to a CMS envelope built here, and anything else to an
 * in-place PDF signature. Failures on single files are gathered into a log in the temp folder, and
 * other outcomes are reported only through the exit code.
 */
package com.mivatia.sign;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import se.assembla.jce.provider.ms.MSProvider;

/**
 * Esta classe assina um pdf dado um determinado arquivo
 */

public class AssinaPdf {

	/**
	 * Signing arguments by index: 0 folder, 1 comma-separated names or a pattern with '*', 2 key
	 * store path (empty for the Windows store), 3 alias, 4 password, 5 certification level, 6
	 * 1-based alias position, 7 reason, 8 location, 9 'S' for a visible signature. Exit codes: 1
	 * failed helper mode, 2 empty folder, 3 missing folder, 4 Windows store error, 5 key file
	 * error, 6 some file failed.
	 */
	public static void main(String[] args) throws Exception {

		String erros = "";

		String tipoProvider = "BC";
		KeyStore ks = null;
		PrivateKey pKey = null;

		if ("-nup".equals(args[0])) {
			try {
				NUpTool nup = new NUpTool();
				nup.manipulatePdf(args[1], args[2], Integer.parseInt(args[3]));
				System.exit(0);
			} catch (Exception e) {
				System.exit(1);
			}

		} else if ("-lista".equals(args[0])) {
			try {
				Certificado.recordCertificates();
				System.exit(0);
			} catch (Exception e) {
				System.exit(1);
			}
		} else if ("-concatena".equals(args[0])) {

			try {

				Concatena.concatenaPdf(args[1], args[2], args[3], Integer
						.parseInt(args[4]));
				System.exit(0);
			} catch (Exception e) {
				System.exit(1);
			}

		} else if ("".equals(args[0])) {
			System.exit(2);
		} else {
			// The separator is appended to args[0] in place, so every path built from it later
			// already has one.
			try {
				// adiciona file.separator
				args[0] += File.separator;
				File fc = new File(args[0]);
				if (!fc.exists()) {
					System.exit(3);
				}
			} catch (Exception e) {
				System.exit(3);
			}
		}
		// verifica se e todos os arquivos
		if (args[1].contains("*")) {
			// A name containing '*' selects every plain file in the folder. The exact pattern
			// *.p7s appends .p7s to each name, so a.pdf becomes a.pdf.p7s and goes to the CMS
			// branch, which signs a.pdf into that file.
			String separador = ",";
			if (args[1].equalsIgnoreCase("*.p7s")) {
				separador = ".p7s,";
			}
			File f = new File(args[0] + File.separator);
			File[] files = f.listFiles();
			String arqs = "";
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory())
					arqs += files[i].getName() + separador;
			}
			args[1] = arqs;
		}

		// arquivo a ser assinado
		StringTokenizer sTk = new StringTokenizer(args[1] + ",", ",");
		String[] pdfs = new String[sTk.countTokens()];
		int i = 0;
		if ((args[1] != "") && (args[1] != null)) {
			while (sTk.hasMoreTokens()) {
				pdfs[i] = sTk.nextToken();
				i++;
			}
		}

		// addicção do provider
		Security.addProvider(new BouncyCastleProvider());

		// caminho do certificado
		if ("".equals(args[2])) {
			try {
				tipoProvider = "SunMSCAPI";
				// Java 1.4 and 1.5 use the MSProvider store registered at position 2, and later
				// versions use Windows-MY. tipoProvider keeps the provider name that the CMS
				// generator needs.
				if ("1.4".equals(System.getProperty("java.specification.version"))
						|| "1.5".equals(System
								.getProperty("java.specification.version"))) {
					Security.insertProviderAt(new MSProvider(), 2);
					tipoProvider = (new MSProvider()).getName();
					ks = KeyStore.getInstance("msks");
				} else {
					ks = KeyStore.getInstance("Windows-MY");
				}
				ks.load(null, null);
				Enumeration eAlias = ks.aliases();
				// Advancing the enumeration posicaoAlias times leaves args[3] as the alias at that
				// 1-based position. A value of 0 keeps the alias given on the command line.
				int posicaoAlias = Integer.parseInt(args[6]);
				for (int j = 0; j < posicaoAlias; j++) {
					args[3] = (String) eAlias.nextElement();
				}
			} catch (Exception e) {
				System.exit(4);
			}

		} else if (args[2].endsWith(".pfx")) {
			try {
				ks = KeyStore.getInstance("PKCS12");
				ks.load(new FileInputStream(args[2]), args[4].toCharArray());
				// A PKCS12 file's first alias replaces args[3], while a JKS store keeps the alias
				// passed in.
				args[3] = (String) ks.aliases().nextElement();
			} catch (Exception e) {
				System.exit(5);
			}
		} else if (args[2].endsWith(".jks")) {
			try {
				ks = KeyStore.getInstance("JKS");
				ks.load(new FileInputStream(args[2]), args[4].toCharArray());
			} catch (Exception e) {
				System.exit(5);
			}
		}
		pKey = (PrivateKey) ks.getKey(args[3], args[4].toCharArray());

		Certificate[] cert = ks.getCertificateChain(args[3]);
		PdfStamper stp = null;

		for (int cont = 0; cont <= pdfs.length - 1; cont++) {
			try {
				// ler o arquivo pdf
				if (pdfs[cont].endsWith(".xml")) {
					SignXML signXML = new SignXML();
					signXML.processarDoc(args[0] + File.separator + pdfs[cont], (X509Certificate) ks
							.getCertificate(args[3]), pKey, "EXCLUSIVE");
				} else if (pdfs[cont].endsWith(".txt")) {
					AssinaTexto signTXT = new AssinaTexto();
					signTXT.assinaSHA1(args[0] + File.separator + pdfs[cont], pKey, "RSA_SHA1");
				} else if (pdfs[cont].endsWith(".p7s")) {
					// The .p7s name is kept for output, while pdfs[cont] is cut back to the
					// content file that is read and signed.
					String arquivoP7S = pdfs[cont];
					pdfs[cont] = pdfs[cont].substring(0, pdfs[cont]
							.lastIndexOf(".p7s"));

					ArrayList certList = new ArrayList();

					for (int contList = 0; contList < cert.length; contList++) {
						certList.add(cert[contList]);
					}
					CertStore certs = CertStore.getInstance("Collection",
							new CollectionCertStoreParameters(certList), "BC");

					Certificate storecert = ks.getCertificate(args[3]);

					// read input file content to buffer
					File f = new File(args[0] + File.separator + pdfs[cont]);
					int sizecontent = (int) f.length();
					byte[] contentbytes = new byte[sizecontent];
					FileInputStream freader = new FileInputStream(f);
					freader.read(contentbytes, 0, sizecontent);
					freader.close();

					CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
					signGen.addSigner(pKey, (X509Certificate) storecert,
							CMSSignedGenerator.DIGEST_SHA256);
					signGen.addCertificatesAndCRLs(certs);

					CMSProcessable content = new CMSProcessableByteArray(
							contentbytes);
					// Passing true encapsulates the file bytes, so the .p7s carries the content, a
					// SHA-256 signature and the whole chain.
					CMSSignedData signedData = signGen.generate(content, true,
							tipoProvider);
					byte[] signeddata = signedData.getEncoded();

					FileOutputStream envfos = new FileOutputStream(args[0]
							+ File.separator + arquivoP7S);
					envfos.write(signeddata);
					envfos.close();
				} else {
					// The output goes to a '_'-prefixed file, because the reader still holds the
					// source file.
					PdfReader reader = new PdfReaderWrapper(args[0]
							+ File.separator + pdfs[cont]);

					FileOutputStream fout = new FileOutputStream(args[0]
							+ File.separator + "_" + pdfs[cont]);

					// An already signed PDF is signed in append mode as an incremental update,
					// which leaves the bytes covered by earlier signatures unchanged.
					if (reader.getAcroFields().getSignatureNames().size() > 0) {
						stp = PdfStamper.createSignature(reader, fout, '\0',
								null, true);
					} else {
						stp = PdfStamper.createSignature(reader, fout, '\0');
					}

					PdfSignatureAppearance sap = stp.getSignatureAppearance();

					sap.setCrypto(pKey, cert, null, PdfSignatureAppearance.WINCER_SIGNED);

					if (!"".equals(args[5])) {
						sap.setCertificationLevel(Integer.parseInt(args[5]));
					}
					if (!"".equals(args[7])) {
						sap.setReason(args[7]);
					}
					if (!"".equals(args[8])) {
						sap.setLocation(args[8]);
					}
					if ("S".equals(args[9]))
						sap.setVisibleSignature(new Rectangle(100, 100, 200,
								200), 1, null);

					stp.close();
					fout.close();

					File f = new File(args[0] + File.separator + pdfs[cont]);
					File fr = new File(args[0] + File.separator + "_"
							+ pdfs[cont]);
					// The original is deleted before the rename. If either step fails, the
					// IOException marks this file as failed, and the loop goes on with the next
					// file.
					if (!f.delete() || !fr.renameTo(new File(args[0] + File.separator + pdfs[cont]))) {
						throw new IOException("Erro ao substituir o arquivo " + f);
					}
				}

			} catch (Exception e) {
				erros += "Erro ao assinar o arquivo " + args[0]
						+ File.separator + pdfs[cont] + "\n";
			}
		}

		// verifica se existiram erros e grava se houver
		if (!"".equals(erros)) {
			// The old log is deleted first, so the append-mode writer holds only this run's
			// errors, which exit code 6 points to.
			File file = new File(System.getProperty("java.io.tmpdir")
					+ File.separator + "pw_erros.txt");
			if (file.exists()) {
				file.delete();
			}
			FileWriter writer = new FileWriter(file, true);
			PrintWriter saida = new PrintWriter(writer);
			saida.println(erros);
			saida.close();
			writer.close();

			System.exit(6);
		}

	}
}
