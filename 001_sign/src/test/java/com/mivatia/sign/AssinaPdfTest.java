/*
 * Implements the reading hooks of the shared PDF signing test cases with the com.lowagie library
 * and BouncyCastle. The inherited tests create and sign files, and then call these methods to read
 * back signatures, field positions, page contents and page orientation, and to check detached CMS
 * files.
 */
package com.mivatia.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AssinaPdfTest extends AssinaPdfCasos {

	static {
		// Registers BouncyCastle once per class, so the "BC" provider named in confereP7s can be
		// found.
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

	/**
	 * Each signature must verify, or the test fails here. A null reason or location becomes empty,
	 * so an unsigned reason gives "CN=Bruno Costa;;".
	 */
	protected List<String> assinaturas(File pdf) throws Exception {
		AcroFields campos = new PdfReader(pdf.getPath()).getAcroFields();
		List<String> lista = new ArrayList<String>();
		for (Object nome : campos.getSignatureNames()) {
			PdfPKCS7 p = campos.verifySignature((String) nome);
			assertTrue(p.verify());
			lista.add(p.getSigningCertificate().getSubjectX500Principal().getName() + ";"
					+ Objects.toString(p.getReason(), "") + ";" + Objects.toString(p.getLocation(), ""));
		}
		// Sorting makes the result independent of the order of the signature fields.
		Collections.sort(lista);
		return lista;
	}

	protected boolean visivel(File pdf) throws Exception {
		// In this API the first five values are page, llx, lly, urx and ury of the first widget.
		// The check therefore needs page 1 and a positive width.
		float[] posicao = new PdfReader(pdf.getPath()).getAcroFields().getFieldPositions("Signature1");
		return posicao[0] == 1 && posicao[3] > posicao[1];
	}

	protected List<String> paginas(File pdf) throws Exception {
		PdfReader r = new PdfReader(pdf.getPath());
		List<String> paginas = new ArrayList<String>();
		for (int i = 1; i <= r.getNumberOfPages(); i++) {
			// ISO-8859-1 maps each byte to one char, so the raw content stream can be searched for
			// operators such as "(COPIA)".
			paginas.add(new String(r.getPageContent(i), "ISO-8859-1"));
		}
		return paginas;
	}

	protected boolean paisagem(File pdf, int pagina) throws Exception {
		PdfReader r = new PdfReader(pdf.getPath());
		// A square page counts as portrait, because the width must be strictly greater.
		return r.getPageSize(pagina).getWidth() > r.getPageSize(pagina).getHeight();
	}

	protected void confereP7s(File p7s, String conteudo, X509Certificate cert) throws Exception {
		CMSSignedData dados = new CMSSignedData(new FileInputStream(p7s));
		// The CMS file must carry the content attached, byte for byte in UTF-8.
		assertArrayEquals(conteudo.getBytes("UTF-8"), (byte[]) dados.getSignedContent().getContent());
		// Only the first signer is checked. Its digest must be SHA-256 and it must verify with the
		// given certificate's key.
		SignerInformation si = (SignerInformation) dados.getSignerInfos().getSigners().iterator().next();
		assertEquals(CMSSignedGenerator.DIGEST_SHA256, si.getDigestAlgOID());
		assertTrue(si.verify(cert.getPublicKey(), "BC"));
	}
}
