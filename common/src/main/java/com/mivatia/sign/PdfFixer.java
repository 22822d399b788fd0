package com.mivatia.sign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Classe responsável pela restauração de arquivos PDF que apresentam problemas de seção XREF.
 * 
 * Procedimento: 
 * - verifica se o header do arquivo é "%PDF-1.4";
 * - verifica a posição do dicionário de informações das páginas;
 * - verifica a posição da seção XREF;
 * - monta o arquivo com o dicionário das páginas antes da primeira página.
 *
 */

public class PdfFixer {

	// byte do caracter LF
	private static final int LF_BYTE = 10;
	
	/**
	 * Efetua o tratamento do arquivo PDF.
	 * 
	 * @param pdf
	 *            O endereço do PDF
	 * @return true se o arquivo está correto ou foi tratado. (Se o tratamento
	 *         ocorreu, e para ter certeza se está ok, ainda deve-se tentar
	 *         abrir o documento para verificar se não está mais corrompido).
	 * 
	 * @throws Exception
	 *             se o arquivo não é um PDF válido ou não pode ser lido.
	 */
	public static boolean fixPdf(String pdf) throws Exception
	{
		File pdfFile = new File(pdf);				
		try {
			// lê o arquivo e transforma em byte array
			byte[] source = getBytesFromFile(pdfFile);
			byte[] dest = null;
			
			// Verifica se header do arquivo é de PDF
			int offsetHeader = indexOf(source, "%PDF-1.4".getBytes());
			if (offsetHeader != 0) // não está posicionado no início do arquivo
				throw new IOException("Formato do arquivo PDF inválido: " + pdfFile.getName());
			
			// Busca as informações das paginas;
			int offsetIniPage = indexOf(source, "\n<</Type/Page\n".getBytes());
			int offsetIniPages = indexOf(source, "\n<</Type/Pages\n".getBytes());
			int offsetEndPages = indexOf(source, "\nxref\n".getBytes());
			
			// recua até o caracter LF anterior para obter o início de cada objeto
			offsetIniPage = indexOfByte(source, LF_BYTE, offsetIniPage - 1, true);			
			offsetIniPages = indexOfByte(source, LF_BYTE, offsetIniPages - 1, true);
			int offsetDifPages = offsetEndPages - offsetIniPages;
			
			if (offsetIniPage <= 0 || offsetIniPages <= 0 || offsetEndPages <= 0 || offsetDifPages <= 0)
				throw new IOException("O arquivo PDF está corrompido: " + pdfFile.getName());
			
			// está com o arquivo dentro dos parametros válidos
			// não precisa tratar o arquivo
			if (offsetIniPage > offsetIniPages) 
				return true;
			else
			{	
				dest = new byte[source.length];
			
				// monta o arquivo do trecho inicial até a posição do inicio da primeira pagina
				System.arraycopy(source, 0, dest, 0, offsetIniPage); 		
				
				// em seguida coloca o trecho do dicionário das páginas até a seção xref
				System.arraycopy(source, offsetIniPages, dest, offsetIniPage, offsetDifPages);
				
				// copia do início da primeira página até o início do dicionário das páginas
				System.arraycopy(source, offsetIniPage, dest, offsetIniPage + offsetDifPages, (offsetIniPages - offsetIniPage));
				
				// copia da seção xref até o final do arquivo
				System.arraycopy(source, offsetEndPages, dest, 
						(offsetIniPage + offsetDifPages + offsetIniPages - offsetIniPage), 
						(source.length - offsetEndPages));			
				
				// substitui o arquivo original com os dados corrigidos
				saveBytesToFile(pdfFile, dest);
				
				source = null;
				dest = null;
				
				return true;
			}		
		} catch (Exception e) {
			throw e;
		}					
	}
	
	public static void main(String args[]) {
		try {
			long start = System.currentTimeMillis();
			
			boolean ret = fixPdf("C:\\temp\\test.pdf");
			
			long stop = System.currentTimeMillis();
			long time = stop - start;
			
			System.out.println("result: " + ret + "\ntime (ms): " + time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the index of the given byte searching from idxCur, forward or
	 * backward; -1 if not found.
	 */
	private static int indexOfByte(byte[] data, int value, int idxCur, boolean reverse)
	{
		
		if (idxCur < 0)
			idxCur = 0;
		
		if (idxCur > data.length)
			idxCur = data.length;
		
		if (!reverse) {
			for (int i=idxCur; i < data.length; i++) {								
				if (data[i] == value)
					return i;
			}						
		} else {			
			for (int i=idxCur; i >= 0; i--) {								
				if (data[i] == value)
					return i;
			}			
		}
		
		return -1;
	}
	
	/**
	 * Computes the failure function of the pattern used by indexOf.
	 */
	private static int[] computeFailure(byte[] pattern)
	{
		int[] failure = new int[pattern.length];

		int j = 0;
		for (int i = 1; i < pattern.length; i++)
		{
			while (j > 0 && pattern[j] != pattern[i])
			{
				j = failure[j - 1];
			}

			if (pattern[j] == pattern[i])
			{
				j++;
			}

			failure[i] = j;
		}

		return failure;
	}
	
	/**
	 * Gets the byte[] from file
	 */
	private static byte[] getBytesFromFile(File file) throws IOException {
		
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		if (length > Integer.MAX_VALUE) {
			// File is too large
			throw new IOException("Arquivo muito grande: " + file.getName());
		}

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int)length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;

		while (offset < bytes.length
				&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Não foi possível efetuar a leitura do arquivo: " + file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}
	
	/**
	 * Gets the index of a byte[] in a byte[]; >= 0 is the index of the sub
	 * byte[]; -1 if no match.
	 */
	private static int indexOf(byte[] data, byte[] pattern) {

		int[] failure = computeFailure(pattern);

		int j = 0;

		for (int i = 0; i < data.length; i++) {

			while (j > 0 && pattern[j] != data[i]) {
				j = failure[j - 1];
			}

			if (pattern[j] == data[i]) {
				j++;
			}

			if (j == pattern.length) {
				return i - pattern.length + 1;
			}
		}

		return -1;
	}
	
	/**
	 * Save the bytes[] to a file.
	 */
	private static void saveBytesToFile(File file, byte[] content) throws IOException {
		
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);

			// Writes bytes into os
			fos.write(content);

		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}
}
