/*
 * Checks PdfFixer.fixPdf on small hand-written PDF bodies, written and read back byte for byte as
 * ISO-8859-1.
 */
package com.mivatia.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfFixerTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * These are minimal fragments of a Page object, a Pages object and an xref/trailer tail,
	 * joined in different orders by each test.
	 */
	private static final String PAGE = "\n1 0 obj\n<</Type/Page\n>>\nendobj";
	private static final String PAGES = "\n2 0 obj\n<</Type/Pages\n>>\nendobj";
	private static final String XREF = "\nxref\ntrailer\n";

	private File pdf(String conteudo) throws IOException {
		File f = pasta.newFile();
		Files.write(f.toPath(), conteudo.getBytes("ISO-8859-1"));
		return f;
	}

	private static String texto(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	@Test
	public void poePagesAntesDePageEDeixaOQueJaEstaEmOrdem() throws Exception {
		// fixPdf returns true and moves the Pages object before the Page object. A second run
		// leaves the already ordered file unchanged.
		File f = pdf("%PDF-1.4" + PAGE + PAGES + XREF);
		assertTrue(PdfFixer.fixPdf(f.getPath()));
		assertEquals("%PDF-1.4" + PAGES + PAGE + XREF, texto(f));

		assertTrue(PdfFixer.fixPdf(f.getPath()));
		assertEquals("%PDF-1.4" + PAGES + PAGE + XREF, texto(f));
	}

	/**
	 * Any header other than %PDF-1.4 is refused with an IOException.
	 */
	@Test(expected = IOException.class)
	public void recusaArquivoSemCabecalhoPdf14() throws Exception {
		PdfFixer.fixPdf(pdf("%PDF-1.7" + PAGE + PAGES + XREF).getPath());
	}
}
