/*
 * Holds the PDF, text, XML, CMS and tool tests that both library variants share. Each one runs
 * AssinaPdf in a child JVM through Executa, inside a fresh temporary folder. A subclass supplies
 * the abstract hooks, which create PDFs and read results back with its own library. The tests then
 * compare exit codes, the files written to docs and tmp, and signatures checked against
 * certificates from Executa.
 */
package com.mivatia.sign;

import static com.mivatia.sign.Executa.JKS;
import static com.mivatia.sign.Executa.LOJA;
import static com.mivatia.sign.Executa.PFX;
import static com.mivatia.sign.Executa.SENHA;
import static com.mivatia.sign.Executa.certificado;
import static com.mivatia.sign.Executa.texto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Os trabalhos de AssinaPdf, comuns as duas partes; cada parte le os PDFs e
 * as assinaturas CMS com a sua biblioteca.
 */
public abstract class AssinaPdfCasos {

	/**
	 * JUnit creates and deletes the folder for each test, so tests do not share files.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();
	/**
	 * docs holds the inputs and outputs, and tmp becomes the child JVM's java.io.tmpdir. Some
	 * tests reassign docs to start a new folder.
	 */
	protected File docs, tmp;

	/** Cria o pdf com paginas "Pagina i de nome". */
	protected abstract void pdf(File pdf, int paginas) throws Exception;

	/** Confere cada assinatura do pdf e devolve "CN=nome;motivo;local" de cada uma, em ordem. */
	protected abstract List<String> assinaturas(File pdf) throws Exception;

	/** Se a assinatura Signature1 aparece na pagina 1. */
	protected abstract boolean visivel(File pdf) throws Exception;

	/** O conteudo de cada pagina do pdf. */
	protected abstract List<String> paginas(File pdf) throws Exception;

	/**
	 * True when page pagina (counted from 1) is strictly wider than tall.
	 */
	protected abstract boolean paisagem(File pdf, int pagina) throws Exception;

	/** Confere a assinatura CMS anexada do conteudo pelo certificado. */
	protected abstract void confereP7s(File p7s, String conteudo, X509Certificate cert) throws Exception;

	@Before
	public void prepara() throws Exception {
		docs = pasta.newFolder("docs");
		tmp = pasta.newFolder("tmp");
	}

	/**
	 * Resolves the name against the current docs, so after docs is reassigned new files go to the
	 * new folder.
	 */
	protected File pdf(String nome, int paginas) throws Exception {
		File f = new File(docs, nome);
		pdf(f, paginas);
		return f;
	}

	private File arquivo(String nome, String conteudo) throws Exception {
		File f = new File(docs, nome);
		Files.write(f.toPath(), conteudo.getBytes("UTF-8"));
		return f;
	}

	/** Assina na pasta docs: arquivos, certificado, alias, senha, posicao, motivo, local, visivel. */
	protected int assina(String arquivos, File cert, String alias, String senha, String posicao, String motivo,
			String local, String visivel) throws Exception {
		// A null cert is passed as "", which the tests use to pick a certificate from the Windows
		// store by position. The empty seventh argument is always passed as "".
		return Executa.assinaPdf(tmp, docs.getPath(), arquivos, cert == null ? "" : cert.getPath(), alias, senha,
				"", posicao, motivo, local, visivel);
	}

	@Test
	public void assinaPdfsComPfxEAcrescentaAssinaturaComJks() throws Exception {
		// One call signs both files from a comma list. "S" makes the signature visible, and reason
		// and location are stored.
		File a = pdf("a.pdf", 1), b = pdf("b.pdf", 1);
		assertEquals(0, assina("a.pdf,b.pdf", PFX, "", SENHA, "", "Aprovado", "Recife", "S"));
		for (File f : new File[] { a, b }) {
			assertEquals(Arrays.asList("CN=Ana Silva;Aprovado;Recife"), assinaturas(f));
			assertTrue(visivel(f));
		}
		// The second signature is appended, so a.pdf ends with both. Sorting puts Ana before
		// Bruno.
		assertEquals(0, assina("a.pdf", JKS, "bruno", SENHA, "", "", "", "N"));
		assertEquals(Arrays.asList("CN=Ana Silva;Aprovado;Recife", "CN=Bruno Costa;;"), assinaturas(a));
	}

	@Test
	public void assinaPdfEP7sComCertificadoDoRepositorioPelaPosicao() throws Exception {
		File a = pdf("a.pdf", 1);
		arquivo("c.dat", "conteudo");
		// The store lists Carla Dias and then Davi Reis, so position "2" signs with Davi. Naming
		// c.dat.p7s makes a CMS file for c.dat.
		assertEquals(0, assina("a.pdf,c.dat.p7s", null, "", "", "2", "", "", "N"));
		assertEquals(Arrays.asList("CN=Davi Reis;;"), assinaturas(a));
		confereP7s(new File(docs, "c.dat.p7s"), "conteudo", certificado(LOJA, "davi"));
	}

	@Test
	public void assinaTxtComAssinaturaBase64DasLinhas() throws Exception {
		File t = arquivo("t.txt", "linha um\nlinha dois\n");
		// The lines are signed without their newlines, so the text checked is "linha umlinha
		// dois".
		assertEquals(0, assina("t.txt", PFX, "", SENHA, "", "", "", "N"));
		assertTrue(Executa.txtValido(t, "linha umlinha dois", certificado(PFX, "ana")));
	}

	@Test
	public void assinaP7sETodosOsArquivosDaPasta() throws Exception {
		arquivo("x.dat", "xis");
		arquivo("y.dat", "ipsilon");
		// "*.p7s" makes a CMS file next to each file in docs.
		assertEquals(0, assina("*.p7s", PFX, "", SENHA, "", "", "", "N"));
		confereP7s(new File(docs, "x.dat.p7s"), "xis", certificado(PFX, "ana"));
		confereP7s(new File(docs, "y.dat.p7s"), "ipsilon", certificado(PFX, "ana"));

		docs = pasta.newFolder("todos");
		File a = pdf("a.pdf", 1);
		File t = arquivo("t.txt", "texto");
		// "*" handles each file by its type: the PDF gets a signature and the text is replaced by
		// its signature.
		assertEquals(0, assina("*", PFX, "", SENHA, "", "", "", "N"));
		assertEquals(Arrays.asList("CN=Ana Silva;;"), assinaturas(a));
		assertTrue(Executa.txtValido(t, "texto", certificado(PFX, "ana")));
	}

	@Test
	public void assinaXmlEAcusaXmlMalformado() throws Exception {
		File x = arquivo("x.xml", "<nota xmlns=\"urn:nota\"><valor>10</valor></nota>");
		assertEquals(0, assina("x.xml", PFX, "", SENHA, "", "", "", "N"));
		assertTrue(Executa.xmlValido(x, certificado(PFX, "ana")));

		arquivo("ruim.xml", "<nota>");
		// Malformed XML gives exit 6, and the file name is logged to pw_erros.txt in tmp.
		assertEquals(6, assina("ruim.xml", PFX, "", SENHA, "", "", "", "N"));
		assertTrue(texto(new File(tmp, "pw_erros.txt")).contains("ruim.xml"));
	}

	@Test
	public void codigosDeErro() throws Exception {
		// Exit codes checked here: 2 for a single empty argument, 3 for a missing docs folder and
		// 5 for a wrong password.
		assertEquals(2, Executa.assinaPdf(tmp, ""));
		pdf("a.pdf", 1);
		assertEquals(3, Executa.assinaPdf(tmp, new File(docs, "nada").getPath(), "a.pdf", PFX.getPath(), "",
				SENHA, "", "", "", "", "N"));
		assertEquals(5, assina("a.pdf", PFX, "", "errada", "", "", "", "N"));
	}

	@Test
	public void listaOsCertificadosDoRepositorio() throws Exception {
		// -lista writes each store name on its own line to pw_alias.txt.
		assertEquals(0, Executa.assinaPdf(tmp, "-lista"));
		assertEquals("Carla Dias\nDavi Reis\n", texto(new File(tmp, "pw_alias.txt")));
	}

	@Test
	public void concatenaComMarcaDaguaNosArquivosC() throws Exception {
		pdf("1.pdf", 2);
		pdf("2.pdf", 1);
		pdf("3.pdfC", 2);
		// The folder argument ends with a separator. The inputs are removed, leaving only
		// saida.pdf with 2+1+2=5 pages. Each page names its source file, so only pages from 3.pdfC
		// must carry "(COPIA)".
		assertEquals(0, Executa.assinaPdf(tmp, "-concatena", docs.getPath() + File.separator, "saida.pdf",
				"COPIA", "40"));
		assertArrayEquals(new String[] { "saida.pdf" }, docs.list());
		List<String> paginas = paginas(new File(docs, "saida.pdf"));
		assertEquals(5, paginas.size());
		for (String pagina : paginas) {
			assertEquals(pagina.contains("3.pdfC"), pagina.contains("(COPIA)"));
		}

		// um pdf ilegivel depois de outro: falha e nenhum arquivo e excluido
		docs = pasta.newFolder("ruim");
		pdf("1.pdf", 1);
		arquivo("2.pdf", "nada");
		// An unreadable second input gives exit 1 and leaves 1.pdf in place.
		assertEquals(1, Executa.assinaPdf(tmp, "-concatena", docs.getPath() + File.separator, "saida.pdf",
				"COPIA", "40"));
		assertTrue(new File(docs, "1.pdf").exists());
	}

	@Test
	public void nupPoeDuasOuQuatroPaginasPorFolha() throws Exception {
		String src = pdf("cinco.pdf", 5).getPath();
		File dest = new File(docs, "nup.pdf");
		// With pow 1, five portrait pages fill 3 sheets, and the sheet is landscape. With pow 2
		// they fill 2 sheets. A missing source gives exit 1.
		assertEquals(0, Executa.assinaPdf(tmp, "-nup", src, dest.getPath(), "1"));
		assertEquals(3, paginas(dest).size());
		assertTrue(paisagem(dest, 3));
		assertEquals(0, Executa.assinaPdf(tmp, "-nup", src, dest.getPath(), "2"));
		assertEquals(2, paginas(dest).size());
		assertEquals(1, Executa.assinaPdf(tmp, "-nup", new File(docs, "nada.pdf").getPath(), dest.getPath(), "1"));
	}
}
