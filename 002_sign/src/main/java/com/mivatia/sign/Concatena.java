package com.mivatia.sign;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class Concatena {
	public static void concatenaPdf(String pasta, String outputFile, String texto, int tamanho) throws IOException,
			DocumentException {
		

		PdfReader reader = null;
		Document document = null;
		PdfCopy writer = null;
		ArrayList<File> lidos = new ArrayList<File>();
		pasta += File.separator;
		
		// Criando caminho para o arquivo de saída
		outputFile = pasta + outputFile;
		try {
			// Buscar lista de aquivos na pasta
			File arqsPasta = new File(pasta);
			String[] pdfs = arqsPasta.list();
			Arrays.sort(pdfs);
			for (int fileNumber = 0; fileNumber < pdfs.length; fileNumber++) {
				if(pdfs[fileNumber].indexOf(".pdf") > 0 ){
					if(pdfs[fileNumber].endsWith("C")){
						reader = WaterMark.addWaterMark(pasta + pdfs[fileNumber], texto, tamanho);
					}else{
						reader = new PdfReader(pasta + pdfs[fileNumber]);
					}
						reader.consolidateNamedDestinations();
						int nPage = reader.getNumberOfPages();
						if (writer == null) {
							/**
							 * Criando o arquivo concatenado com o mesmo
							 * tamanho da página do primeiro documento
							 */
							document = new Document(reader
									.getPageSizeWithRotation(1));
							writer = new PdfCopy(document,
									new FileOutputStream(outputFile));
							document.open();
						}
						// Adicionando ao arquivo de saída as paginas de cada
						// arquivo
						for (int i = 1; i <= nPage; i++) {
							PdfImportedPage page = writer.getImportedPage(
									reader, i);
							writer.addPage(page);
						}
						writer.freeReader(reader);
						reader.close();
						reader = null;
					
					File f = new File(pasta + pdfs[fileNumber]);
					lidos.add(f);
				}
			}
			if (document != null) {
				document.close();
			}
			// exclui os arquivos so depois de concatenar todos
			for (File f : lidos) {
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

}
