package com.mivatia.sign;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
Junta os pdfs fisicos de acordo com os especificados em cada certidão
 */
public class Concatena
{

    public static void concatenaPdf(String pasta, String outputFile, String texto, int tamanho) throws IOException, DocumentException
    {
        PdfReader reader = null;
        Document document = null;
        PdfCopy writer = null;
        ArrayList lidos = new ArrayList();

        outputFile = pasta + outputFile;


        try
        {
            // Cria os objetos de arquivo baseados nos caminhos passados
            File arqsPasta = new File(pasta);

            // recupera a lista de arquivos da pasta
            String[] pdfs = arqsPasta.list();
            Arrays.sort(pdfs);

            for (int fileNumber = 0; fileNumber < pdfs.length; fileNumber++)
            {
                // verifica se o arquivo é pdf, caso seja ok
                if (pdfs[fileNumber].indexOf(".pdf") > 0)
                {		// plota a marca d'agua de acordo com a especificação do relatório
                    if (pdfs[fileNumber].endsWith("C"))
                    {
                        reader = WaterMark.addWaterMark(pasta + pdfs[fileNumber], texto, tamanho);
                    } else
                    {
                        reader = new PdfReaderWrapper(pasta + pdfs[fileNumber]);
                    }

                    reader.consolidateNamedDestinations();
                    int nPage = reader.getNumberOfPages();

                    if (writer == null)
                    {
                        document = new Document(reader.getPageSizeWithRotation(1));
                        writer = new PdfCopy(document, new FileOutputStream(outputFile));
                        document.open();
                    }
                    for (int i = 1; i <= nPage; i++)
                    {
                        PdfImportedPage page = writer.getImportedPage(reader, i);
                        writer.addPage(page);
                    }
                    writer.freeReader(reader);
                    reader.close();
                    reader = null;

                    File f = new File(pasta + pdfs[fileNumber]);
                    lidos.add(f);

                }
            }
            if (document != null)
            {
                document.close();

            }
            // exclui os arquivos fisicos concatenados, so depois de concatenar todos
            for (int i = 0; i < lidos.size(); i++)
            {
                ((File) lidos.get(i)).delete();
            }
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            throw new DocumentException(e);
        }
    }
}
