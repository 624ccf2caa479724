// Stand-in for the iText API over PDFBox: just the members the client calls.
package com.itextpdf.kernel.font;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

public class PdfFont {
    private final byte[] data;
    private PDDocument document;
    private PDFont font;

    PdfFont(byte[] data) {
        this.data = data;
    }

    /** The TrueType program loaded (embedded as a subset) into the given document, once per document. */
    public PDFont get(PDDocument doc) throws IOException {
        if (doc != document) {
            font = PDType0Font.load(doc, new ByteArrayInputStream(data), true);
            document = doc;
        }
        return font;
    }
}
