/*
 * Support for both variants' tests. It creates a PFX, a JKS and a two-entry PKCS#12 store with
 * keytool once per JVM. It runs AssinaPdf in a child JVM whose properties point the Windows store
 * at that file. It also reads certificates back and checks the text and XML signatures the program
 * writes.
 */
package com.mivatia.sign;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Apoio aos testes das duas partes: certificados gerados pelo keytool (um .pfx,
 * um .jks e o repositorio do Windows dos stubs) e AssinaPdf executado numa JVM
 * filha, como pelo usuario.
 */
public class Executa {

	public static final String SENHA = "senha123";
	public static final File PFX, JKS, LOJA;

	static {
		try {
			File dir = Files.createTempDirectory("certificados").toFile();
			PFX = keytool(new File(dir, "ana.pfx"), "PKCS12", "ana", "Ana Silva");
			JKS = keytool(new File(dir, "bruno.jks"), "JKS", "bruno", "Bruno Costa");
			// Running keytool twice on the same file leaves my.p12 with two key entries, carla and
			// davi.
			LOJA = keytool(keytool(new File(dir, "my.p12"), "PKCS12", "carla", "Carla Dias"), "PKCS12", "davi", "Davi Reis");
		} catch (Exception e) {
			// Any failure here aborts class initialisation, so every test that uses Executa fails.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Generates an RSA key pair with a self-signed certificate for CN=nome. keytool must exit 0.
	 */
	private static File keytool(File arquivo, String tipo, String alias, String nome) throws Exception {
		assertEquals(0, roda(Arrays.asList(bin("keytool"), "-genkeypair", "-keyalg", "RSA", "-alias", alias,
				"-dname", "CN=" + nome, "-keystore", arquivo.getPath(), "-storetype", tipo,
				"-storepass", SENHA, "-keypass", SENHA)));
		return arquivo;
	}

	/** Executa AssinaPdf com a pasta temporaria tmp e o repositorio do Windows LOJA. */
	public static int assinaPdf(File tmp, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(bin("java"), "-cp",
				System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + tmp,
				"-Djava.security.properties=../stubs/windows-my.security", "-Dwindows.my=" + LOJA,
				"-Dwindows.my.password=" + SENHA, "com.mivatia.sign.AssinaPdf"));
		cmd.addAll(Arrays.asList(args));
		return roda(cmd);
	}

	private static String bin(String comando) {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + comando;
	}

	private static int roda(List<String> cmd) throws Exception {
		// inheritIO shows the child's output in the test log. waitFor returns the child's exit
		// code.
		return new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	public static X509Certificate certificado(File arquivo, String alias) throws Exception {
		// The store type is chosen by extension: .jks means JKS and anything else PKCS12.
		KeyStore ks = KeyStore.getInstance(arquivo.getName().endsWith(".jks") ? "JKS" : "PKCS12");
		ks.load(new FileInputStream(arquivo), SENHA.toCharArray());
		return (X509Certificate) ks.getCertificate(alias);
	}

	public static String texto(File arquivo) throws Exception {
		return new String(Files.readAllBytes(arquivo.toPath()), "UTF-8");
	}

	/** Confere a assinatura Base64 SHA1withRSA que substituiu as linhas do .txt. */
	public static boolean txtValido(File txt, String linhas, X509Certificate cert) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(cert);
		s.update(linhas.getBytes("UTF-8"));
		// trim drops a trailing newline before Base64 decoding. Verification is SHA1withRSA over
		// the UTF-8 bytes of the expected lines.
		return s.verify(Base64.getDecoder().decode(texto(txt).trim()));
	}

	/** Confere a assinatura envelopada, ultimo filho da raiz do .xml. */
	public static boolean xmlValido(File xml, X509Certificate cert) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(xml);
		// The last child of the root must be the ds:Signature element. A trailing whitespace node
		// would fail the namespace check.
		Node assinatura = doc.getDocumentElement().getLastChild();
		assertEquals(XMLSignature.XMLNS, assinatura.getNamespaceURI());
		DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), assinatura);
		// Turns off the JDK's secure-validation mode, whose algorithm limits could otherwise
		// reject the SHA-1 signature.
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
	}
}
