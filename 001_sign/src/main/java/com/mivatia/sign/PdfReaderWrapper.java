/*
 * PdfReader that parses a file and, when parsing throws ArrayIndexOutOfBoundsException, has
 * PdfFixer repair the file and parses it once more. It rethrows the first exception if the repair
 * reports failure.
 */
package com.mivatia.sign;

import com.lowagie.text.pdf.PRTokeniser;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;

public class PdfReaderWrapper extends PdfReader
{

    /* construtores necessarios */
    PdfReaderWrapper(byte[] pdfBytes) throws IOException
    { 
        super(pdfBytes);
    }

    /* construtores necessarios */
    PdfReaderWrapper(String fileName) throws Exception
    {
        try
        { 
            readPdf(fileName);
        } 
        catch (ArrayIndexOutOfBoundsException e)
        { // error in file structure
            if (!PdfFixer.fixPdf(fileName))
            {
                throw e;

            }
            readPdf(fileName);
        }
    }

    private void readPdf(String fileName) throws IOException
    {
        // Resets the fields that the inherited readPdf() parses from before each attempt.
        password = null;
        tokens = new PRTokeniser(fileName);
        readPdf();
    }
}
