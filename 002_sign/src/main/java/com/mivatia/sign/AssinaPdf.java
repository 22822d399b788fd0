/*
 * Command-line tool that, depending on args[0], builds an n-up PDF, lists certificate names,
 * concatenates a folder's PDFs, validates a PDF's signatures, or otherwise signs the files named
 * in args[1] inside the folder args[0]. For signing, main picks a key store from args[2] (the
 * Windows store when empty, a PKCS12 .pfx or a JKS .jks file), then uses the alias in args[3] and
 * the password in args[4]. It dispatches each file by extension: .xml goes to SignXML, .txt to
 * AssinaTexto, .p7s to a CMS envelope of the matching file, and anything else to an iText PDF
 * signature. Results are reported as System.exit codes, and per-file failures are gathered into
 * pw_erros.txt in the temp directory. The BC and MS providers are removed through
 * unregisterProvider before setup and again in finally.
 */
package com.mivatia.sign;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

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
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import se.assembla.jce.provider.ms.MSProvider;

public class AssinaPdf {
	
	/**
	 * Modos: -nup, -lista, -concatena, -validadoc ou assinatura dos arquivos
	 * informados em args[1] dentro da pasta args[0].
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Gets one line per failed file; if it is not empty after the loop, the errors are written
		// to a file and the exit code is 6.
		String erros = "";
		// Provider name passed to both CMS generation and PrivateKeySignature; it stays "BC" for
		// .pfx and .jks stores and changes only in the Windows-store branch.
		String tipoProvider = "BC";
		KeyStore ks = null;
		PrivateKey pKey = null;
		
		try{
			//Opção para criar um Nup para ser chamado por linha de comando
			if("-nup".equals(args[0])){
				try {
					NUpTool nUp = new NUpTool();
					nUp.manipulatePdf(args[1], args[2], Integer.parseInt(args[3]));
					System.exit(0);
				} catch (Exception e) {
					System.exit(1);
				}
			//Opção para gravar os nomes dos certificados para escolha do usuário
			}else if("-lista".equals(args[0])){
				try {
					Certificado.recordCertificates();
					System.exit(0);
				} catch (Exception e) {
					System.exit(1);
				}
			//Opção para concatenar os PDF´s de uma pasta
			}else if("-concatena".equals(args[0])){
				try {
					Concatena.concatenaPdf(args[1], args[2], args[3], Integer.parseInt(args[4]));
					System.exit(0);
				} catch (Exception e) {
					System.exit(1);
				}
			//Opção para validar a assinatura do documento
			}else if("-validadoc".equals(args[0])){
				try {
					// The validation result becomes the exit code: 1 when all signatures pass, 0
					// when one fails or an error occurs, 3 when the PDF has no signatures.
					System.exit(validaDoc(args[1]));
				} catch (Exception e) {
					System.exit(1);
				}
			}else if("".equals(args[0])){
				System.exit(2);
			}else{
				//Certifica a pasta
				try {
					// The other mode branches all exit, so only this folder branch reaches the
					// signing code below; a missing folder exits with 3.
					args[0] = args[0] + File.separator;
					File fc = new File(args[0]);
					if(!fc.exists()){
						System.exit(3);
					}	
				} catch (Exception e) {
					System.exit(3);
				}
			}
			
			//Se existir um * na chamada devem ser assinados todos os arquivos da pasta
			if(args[1].contains("*")){
				String separador = ",";
				if(args[1].equalsIgnoreCase("*.p7s")){
					separador = ".p7s,"; 
				}
				File f = new File(args[0] + File.separator);
				File[] files = f.listFiles();
				String arqs = "";
				for (int i = 0; i < files.length; i++) {
					if(!files[i].isDirectory()){
						arqs += files[i].getName() + separador;
					}
				}
				args[1] = arqs;
			}
			
			//Guarda nomes dos PDF´s em um array
			StringTokenizer sTk = new StringTokenizer(args[1] + ",", ",");
			String[] pdfs = new String[sTk.countTokens()];
			
			int i = 0;
			if (args[1] != "" && args[1] != null){
				while (sTk.hasMoreTokens()){
					pdfs[i] = sTk.nextToken();
					i++;
				}
			}	
			
			//Adiciona os providers
			unregisterProvider((new MSProvider()).getName());
			unregisterProvider("BC");
			Security.addProvider(new BouncyCastleProvider());
			// An empty key store path means the Windows store: Java 1.4 and 1.5 use the MS
			// provider inserted at position 2 with its "msks" store, and later versions use
			// "Windows-MY".
			if("".equals(args[2])){
				try {
					tipoProvider = "SunMSCAPI";
					//SunMSCAPI não funciona no java1.4 ou 1.5 
					if ("1.4".equals(System.getProperty("java.specification.version")) || "1.5".equals(System.getProperty("java.specification.version"))) {
						Security.insertProviderAt(new MSProvider(), 2);
						tipoProvider = (new MSProvider()).getName();
						ks = KeyStore.getInstance("msks");            
					}else{
						ks = KeyStore.getInstance("Windows-MY");//Keystore do Windows para se obter a lista de certificados
					}
					ks.load(null,null);
					Enumeration<String> eAlias = ks.aliases();
					ArrayList<String> list = Collections.list(eAlias);
					Collections.sort(list);
					eAlias = Collections.enumeration(list);
					// args[6] is a 1-based position in the alphabetically sorted aliases, the same
					// order Certificado writes to pw_alias.txt; for aliases [a, b, c] and args[6]
					// "2" the loop stops with args[3] = "b", and 0 leaves args[3] as given.
					int posicaoAlias = Integer.parseInt(args[6]);
					for(int j = 0 ; j < posicaoAlias ; j++){
						args[3] = eAlias.nextElement();
					}
	
				} catch (Exception e) {
					System.exit(4);
				}
			}else if(args[2].endsWith(".pfx")){
				try {
					ks = KeyStore.getInstance("PKCS12");		
					ks.load(new FileInputStream(args[2]), args[4].toCharArray());
					// A PKCS12 file uses its first alias and overwrites args[3], while the JKS
					// branch below keeps the alias passed in args[3].
					args[3] = ks.aliases().nextElement();

				} catch (Exception e) {
					System.exit(5);
				}
			}else if(args[2].endsWith(".jks")){
				try {
					ks = KeyStore.getInstance("JKS");
					ks.load(new FileInputStream(args[2]), args[4].toCharArray());
					
				} catch (Exception e) {
					System.exit(5);
				}
			}
			pKey = (PrivateKey) ks.getKey(args[3], args[4].toCharArray());
			// The whole chain is used both for the CMS certificate store and for the PDF
			// signature.
			Certificate[] cert = ks.getCertificateChain(args[3]);
			
			
			//Configuração para assinatura
			for (int cont = 0; cont <= pdfs.length-1; cont++) {
				// Each file has its own try, so a failure only adds a line to erros and the loop
				// moves on to the next file.
				try{
					if (pdfs[cont].endsWith(".xml")) {
						SignXML signXML = new SignXML();
						signXML.processarDoc(args[0] + File.separator + pdfs[cont],
								(X509Certificate) ks.getCertificate(args[3]), pKey, "EXCLUSIVE");
					} else if (pdfs[cont].endsWith(".txt")) {
						AssinaTexto signTXT = new AssinaTexto();
						signTXT.assinaSHA1(args[0] + File.separator + pdfs[cont], pKey, "RSA_SHA1");
					} else if (pdfs[cont].endsWith(".p7s")) {
						// The .p7s name is cut back to find the content file: "contrato.pdf.p7s"
						// reads contrato.pdf and writes the envelope to contrato.pdf.p7s.
						String arquivoP7S = pdfs[cont];
						pdfs[cont] = pdfs[cont].substring(0,pdfs[cont].lastIndexOf(".p7s"));
						ArrayList certList = new ArrayList();
						for(int contList = 0 ; contList < cert.length ; contList++){
							certList.add(cert[contList]);
						}
						CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
						Certificate storecert = ks.getCertificate(args[3]);
						File f = new File(args[0] + File.separator + pdfs[cont]);	
						int sizecontent = (int)f.length();
						byte contentbytes[] = new byte[sizecontent];
						FileInputStream freader = new FileInputStream(f);
						freader.read(contentbytes, 0, sizecontent);
						freader.close();
						
						CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
						signGen.addSigner(pKey, (X509Certificate) storecert, CMSSignedGenerator.DIGEST_SHA256);
						signGen.addCertificatesAndCRLs(certs);
						CMSProcessable content = new CMSProcessableByteArray(contentbytes);
						// Passing true embeds the file content in the SHA-256 signed data, so the
						// .p7s is an attached signature carrying the chain from certs.
						CMSSignedData signedData = signGen.generate(content, true, tipoProvider);
						byte[] signeddata = signedData.getEncoded();
						FileOutputStream envfos = new FileOutputStream(args[0] + File.separator + arquivoP7S);
						envfos.write(signeddata);
						envfos.close();
					} else {
						PdfReader reader = new PdfReader(args[0] + File.separator + pdfs[cont]);
	
						PdfStamper stp = null;
	
						// parametrização da exibição do certificado
						int signCount = reader.getAcroFields()
								.getSignatureNames().size();
						
						// Se já existirem assinaturas, assina em modo de anexação
						if (signCount > 0) {
							stp = PdfStamper.createSignature(reader, new FileOutputStream(args[0]
									+ File.separator + "_" +pdfs[cont]), '\0', null, true);
						} else {
							stp = PdfStamper.createSignature(reader, new FileOutputStream(args[0]
									+ File.separator + "_" +pdfs[cont]), '\0');
						}
						PdfSignatureAppearance sap = stp.getSignatureAppearance();
	
						// Nivel de Certificação se nulo considera Aprovação
						if (!"".equals(args[5])) {
							sap.setCertificationLevel(Integer.parseInt(args[5]));
						}
	
						// Motivo da assinatura
						if (!"".equals(args[7])) {
							sap.setReason(args[7]);
						}
						
						// Local da assinatura
						if (!"".equals(args[8])) {
							sap.setLocation(args[8]);
						}
						
						// The visible stamp appears only when args[9] is "S"; it sits on page 1
						// and moves down 8 units per existing signature, so signCount 0 gives y 50
						// to 68 and signCount 2 gives y 34 to 52.
						if( "S".equals(args[9])) {
							sap.setLayer2Font(new com.itextpdf.text.Font(
									com.itextpdf.text.Font.FontFamily.HELVETICA,
									7));
							Date data = new Date();
							SimpleDateFormat formato = new SimpleDateFormat(
									"dd/MM/yyyy 'as' HH:mm");
							String nome = getNome(ks.getCertificate(args[3]));
							sap.setLayer2Text(("Assinado digitalmente por " + nome
									+ " em " + formato.format(data)).trim());
							sap.setVisibleSignature(new Rectangle(10, (50 - (signCount * 8)),
									400, (68 - (signCount * 8))), 1, null);
						}
						
						
						ExternalDigest digest = new BouncyCastleDigest();
	
						ExternalSignature signature = new PrivateKeySignature(
								pKey, "SHA-256", tipoProvider);
	
						// Detached CMS signature with no CRL, OCSP or timestamp; an estimated size
						// of 0 leaves the reserved size to iText.
						MakeSignature.signDetached(sap, digest, signature, cert,
								null, null, null, 0, MakeSignature.CryptoStandard.CMS);
	
						File f = new File(args[0] + File.separator + pdfs[cont]);
						File fr = new File(args[0] + File.separator + "_" + pdfs[cont]);
						// The signed "_" copy replaces the original only after the original is
						// deleted; if either step fails, the IOException is recorded in erros like
						// any other signing error.
						if (!f.delete() || !fr.renameTo(new File(args[0] + File.separator + pdfs[cont]))) {
							throw new IOException("Erro ao substituir o arquivo " + f);
						}
					}
				}catch (Exception e) {
					erros += "Erro ao assinar o arquivo " + args[0]
							+ File.separator + pdfs[cont] + "\n";
				}
			}
			
			//Criando um arquivo para informar que ocorreram erros na hora da assinatura
			if(!"".equals(erros)){
				// Deleting first and then opening in append mode leaves the file with only this
				// run's errors.
				File file = new File(System.getProperty("java.io.tmpdir") + File.separator + "pw_erros.txt");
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
		
		}finally{
			unregisterProvider((new MSProvider()).getName());
			unregisterProvider("BC");
		}
	}
	
	/**
	 * Does nothing for null or unregistered names; after a removal it waits two seconds, and an
	 * interruption is only printed.
	 */
	public static void unregisterProvider(String providerName) {
		// Remove o provider informado, se estiver registrado
		if (providerName != null && Security.getProvider(providerName) != null) {
		    Security.removeProvider(providerName);
		    try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	 /**
	  * Registers BouncyCastle, then checks every signature; returns 3 when none exist, 0 on the
	  * first failed check or any exception, and otherwise keeps 1.
	  */
	 public static int validaDoc(String arqValidar) {
	   
	    	int ret = 1;
			try {
				BouncyCastleProvider provider = new BouncyCastleProvider();
				Security.addProvider(provider);
				PdfReader reader = new PdfReader(arqValidar);
				AcroFields fields = reader.getAcroFields();
	
				ArrayList<String> names = fields.getSignatureNames();
				
				if(names.size() == 0 ){
					ret = 3;
				} else {
	
					Iterator<String> it = names.iterator();
					while (it.hasNext()) {
						
						String name = it.next();

						PdfPKCS7 pkcs7 = fields.verifySignature(name);

						// a ultima assinatura deve cobrir todo o documento
						if(!pkcs7.verify() || (!it.hasNext() && !fields.signatureCoversWholeDocument(name))){
						
							ret = 0;
						
							break;
						}
	
					}
				}
	
			} catch (Exception e) {
				e.printStackTrace();
				ret = 0;	
			}
	    
	    return ret;
	} 
	
	/**
	 * Returns the first CN value of an X.509 subject, or "" for other certificate types; a subject
	 * without a CN makes the [0] index throw.
	 */
	public static String getNome(Certificate cert) throws CertificateEncodingException  {
		String nome = "";
		if (cert instanceof X509Certificate) {
			JcaX509CertificateHolder certBC = new JcaX509CertificateHolder((X509Certificate) cert);
			X500Name x500name = certBC.getSubject();
			RDN cn = x500name.getRDNs(BCStyle.CN)[0];
			nome = IETFUtils.valueToString(cn.getFirst().getValue());
		}
		return nome;
	}
}
