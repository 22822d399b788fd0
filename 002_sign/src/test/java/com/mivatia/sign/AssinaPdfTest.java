/*
 * Implements the reading hooks of the shared PDF signing tests with the com.itextpdf library and
 * BouncyCastle. It also adds a test for the -validadoc command. That test signs a PDF, then
 * damages it in two ways and checks the exit code that AssinaPdf returns after each step.
 */
package com.mivatia.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class AssinaPdfTest extends AssinaPdfCasos {

	static {
		// Makes the "BC" provider available for the CMS check in confereP7s.
		Security.addProvider(new BouncyCastleProvider());
	}

	protected void pdf(File pdf, int paginas) throws Exception {
		Document d = new Document();
		PdfWriter.getInstance(d, new FileOutputStream(pdf));
		d.open();
		for (int i = 1; i <= paginas; i++) {
			d.newPage();
			d.add(new Paragraph("Pagina " + i + " de " + pdf.getName()));
		}
		d.close();
	}

	protected List<String> assinaturas(File pdf) throws Exception {
		AcroFields campos = new PdfReader(pdf.getPath()).getAcroFields();
		List<String> lista = new ArrayList<String>();
		for (String nome : campos.getSignatureNames()) {
			// Each signature must verify and must use SHA-256, or the test fails. Reason and
			// location are joined as returned, so a null would appear as the word null.
			PdfPKCS7 p = campos.verifySignature(nome);
			assertTrue(p.verify());
			assertEquals("SHA256", p.getHashAlgorithm());
			lista.add(p.getSigningCertificate().getSubjectX500Principal().getName() + ";" + p.getReason() + ";"
					+ p.getLocation());
		}
		Collections.sort(lista);
		return lista;
	}

	protected boolean visivel(File pdf) throws Exception {
		// Only the first widget of Signature1 is checked. It must be on page 1 and have a positive
		// width, so an invisible signature fails.
		AcroFields.FieldPosition posicao = new PdfReader(pdf.getPath()).getAcroFields()
				.getFieldPositions("Signature1").get(0);
		return posicao.page == 1 && posicao.position.getWidth() > 0;
	}

	protected List<String> paginas(File pdf) throws Exception {
		PdfReader r = new PdfReader(pdf.getPath());
		List<String> paginas = new ArrayList<String>();
		for (int i = 1; i <= r.getNumberOfPages(); i++) {
			// Decoding as ISO-8859-1 keeps each content-stream byte as one char, so text operators
			// can be searched.
			paginas.add(new String(r.getPageContent(i), "ISO-8859-1"));
		}
		return paginas;
	}

	protected boolean paisagem(File pdf, int pagina) throws Exception {
		PdfReader r = new PdfReader(pdf.getPath());
		// Pages are numbered from 1. A square page is not landscape.
		return r.getPageSize(pagina).getWidth() > r.getPageSize(pagina).getHeight();
	}

	protected void confereP7s(File p7s, String conteudo, X509Certificate cert) throws Exception {
		CMSSignedData dados = new CMSSignedData(new FileInputStream(p7s));
		assertArrayEquals(conteudo.getBytes("UTF-8"), (byte[]) dados.getSignedContent().getContent());
		// Only the first signer is checked, for the SHA-256 digest OID and for verification
		// against cert.
		SignerInformation si = (SignerInformation) dados.getSignerInfos().getSigners().iterator().next();
		assertEquals(CMSSignedGenerator.DIGEST_SHA256, si.getDigestAlgOID());
		assertTrue(si.verify(cert.getPublicKey(), "BC"));
	}

	@Test
	public void validaAsAssinaturasDoPdf() throws Exception {
		// Exit 3 is expected for a PDF with no signatures. After the PFX signature (empty alias)
		// and the JKS one (alias bruno), the exit code becomes 1.
		File a = pdf("a.pdf", 1);
		assertEquals(3, Executa.assinaPdf(tmp, "-validadoc", a.getPath()));
		assertEquals(0, assina("a.pdf", Executa.PFX, "", Executa.SENHA, "", "", "", "N"));
		assertEquals(0, assina("a.pdf", Executa.JKS, "bruno", Executa.SENHA, "", "", "", "N"));
		assertEquals(1, Executa.assinaPdf(tmp, "-validadoc", a.getPath()));

		// uma alteracao acrescentada depois da ultima assinatura
		File b = new File(docs, "b.pdf");
		// The final true opens the stamper in append mode. It adds a revision after the signed
		// bytes, so each signature still covers only its own range and no longer covers the whole
		// file.
		PdfStamper s = new PdfStamper(new PdfReader(a.getPath()), new FileOutputStream(b), '\0', true);
		s.getOverContent(1).rectangle(10, 10, 50, 50);
		s.close();
		// A change added after the last signature gives exit 0.
		assertEquals(0, Executa.assinaPdf(tmp, "-validadoc", b.getPath()));

		// altera um byte do comentario binario da segunda linha, dentro do trecho assinado
		byte[] bytes = Files.readAllBytes(a.toPath());
		// The length stays the same, so the byte ranges still parse and only the digest of the
		// signed range changes.
		bytes[10]++;
		Files.write(a.toPath(), bytes);
		assertEquals(0, Executa.assinaPdf(tmp, "-validadoc", a.getPath()));
	}
}
