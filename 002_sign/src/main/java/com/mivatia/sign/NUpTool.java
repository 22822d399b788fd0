/*
 * Builds the N-up layout with the com.itextpdf library, putting 2^pow consecutive source pages on
 * each sheet. The sheet takes the first page's size and is turned to landscape for odd pow. The
 * sheet is split into a grid of 2^ceil(pow/2) columns by 2^floor(pow/2) rows. Each source page is
 * scaled to fit its cell and stamped in reading order.
 */
package com.mivatia.sign;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Gera um PDF com 2^pow paginas consecutivas do original em cada folha (N-up).
 */
public class NUpTool {

	/**
	 * For example, pow=2 puts 4 pages on each sheet in a 2x2 grid. Five pages then need two
	 * sheets.
	 */
	public void manipulatePdf(String src, String dest, int pow) throws IOException, DocumentException {
		PdfReader reader = new PdfReader(src);
		Rectangle primeira = reader.getPageSize(1);
		float largura = primeira.getWidth();
		float altura = primeira.getHeight();
		// folha em paisagem quando pow e impar
		if (pow % 2 == 1 && altura > largura) {
			// This turns a portrait first page into a landscape sheet, so two portrait pages can
			// stand side by side when pow=1.
			largura = altura;
			altura = primeira.getWidth();
		}
		int colunas = 1 << ((pow + 1) / 2);
		int linhas = 1 << (pow / 2);
		// Together with the cell sizes, this fixes the grid for every sheet. Later pages of a
		// different size are scaled into the same cells.
		int porFolha = colunas * linhas;
		float larguraCelula = largura / colunas;
		float alturaCelula = altura / linhas;

		Document document = new Document(new Rectangle(largura, altura), 0, 0, 0, 0);
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(dest));
		document.open();
		PdfContentByte cb = writer.getDirectContent();
		for (int i = 0; i < reader.getNumberOfPages(); i++) {
			// Index 0 is skipped because document.open already supplied the first sheet.
			if (i > 0 && i % porFolha == 0) {
				document.newPage();
			}
			PdfImportedPage page = writer.getImportedPage(reader, i + 1);
			Rectangle tamanho = reader.getPageSize(i + 1);
			// For a 421x595 cell and a 595x842 page, min(0.7076, 0.7067) gives 0.7067, which is
			// limited by the height.
			float escala = Math.min(larguraCelula / tamanho.getWidth(), alturaCelula / tamanho.getHeight());
			int celula = i % porFolha;
			// The column is celula % colunas and the row is celula / colunas, so cells fill left
			// to right and then downward.
			float x = (celula % colunas) * larguraCelula - tamanho.getLeft() * escala;
			float y = altura - (celula / colunas + 1) * alturaCelula - tamanho.getBottom() * escala;
			// Uniform scale with no rotation. The translation places the page in its cell.
			cb.addTemplate(page, escala, 0, 0, escala, x, y);
		}
		document.close();
		reader.close();
	}
}
