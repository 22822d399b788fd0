/*
 * Stamps a text watermark across the middle of every page of a PDF and returns the result as a new
 * in-memory reader. A PdfStamper writes the stamped copy to a byte buffer. After the stamper is
 * closed, those bytes are reopened as a fresh PdfReader for the caller.
 */
package com.mivatia.sign;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;

/**
 * Classe para adicao da marca d'agua
 */

public class WaterMark
{

    /**
     * Returns null if anything throws, including an unreadable arq, so callers must check for
     * null. A null texto copies the pages without a watermark.
     */
    public static PdfReader addWaterMark(String arq, String texto, int tamanho)
    {
        PdfReader reader = null;
        int nPage = 0;
        try
        {
            reader = new PdfReader(arq);
            PdfGState gs1 = new PdfGState();
            // 25% fill opacity, so the page content stays readable under the text.
            gs1.setFillOpacity(0.25f);

            // cria um novo arquivo na memória para ser responsavel pelo pdf com
            // a marca d'agua
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The stamper owns the reader until it is closed.
            PdfStamper stamper = new PdfStamper(reader, baos);
            // Standard Helvetica in CP1252, not embedded.
            BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);

            float txtwidth = 0;
            if (texto != null)
            {
                // The text width at tamanho points is used below to centre the text.
                txtwidth = bf.getWidthPoint(texto, tamanho);
            }

            nPage = reader.getNumberOfPages();

            for (int i = 1; i <= nPage; i++)
            {
                PdfContentByte overContent = stamper.getOverContent(i);
                // Using the rotated size keeps the diagonal and the centre right for pages shown
                // in landscape through /Rotate.
                Rectangle size = reader.getPageSizeWithRotation(i);

                if (texto != null)
                {
                    // calcula a rotacao da marca d'agua
                    float angle = (float) Math.atan(size.getHeight() / size.getWidth());
                    float m1 = (float) Math.cos(angle);
                    float m2 = (float) -Math.sin(angle);
                    float m3 = (float) Math.sin(angle);
                    float m4 = (float) Math.cos(angle);
                    // These offsets move the origin back half the text width along the baseline
                    // and half the font size across it, so the middle of the text lands on the
                    // page centre.
                    float xoff = (float) (-Math.cos(angle) * txtwidth / 2.0 - Math.sin(angle) * tamanho / 2.0);
                    float yoff = (float) (Math.sin(angle) * txtwidth / 2.0 - Math.cos(angle) * tamanho / 2.0);

                    // Saving and restoring keeps the opacity and font from affecting anything else
                    // later written to the over-content.
                    overContent.saveState();
                    overContent.beginText();

                    overContent.setGState(gs1);
                    overContent.setFontAndSize(bf, tamanho);

                    overContent.setTextMatrix(m1, m2, m3, m4, xoff + size.getWidth() / 2, yoff + size.getHeight() / 2);
                    overContent.showText(texto);
                    overContent.endText();
                    overContent.restoreState();
                }

                // releases page
                overContent = null;
            }
            // Closing the stamper writes the full PDF into baos, so it must come before
            // toByteArray.
            stamper.close();
            baos.close(); // no op
            reader.close();

            // cria um novo pdf para receber os dados antigos do pdf original
            // colocado de acordo com a marca d'agua
            reader = new PdfReader(baos.toByteArray());

            // libera o espaço alocado
            stamper = null;
            baos = null;
            // The caller owns this reader and must close it.
            return reader;

        }   catch (Exception ex)
            {
            // The exception is only printed. Control then falls through to return null.
            ex.printStackTrace();
           } 
            return null;
        }
 }
