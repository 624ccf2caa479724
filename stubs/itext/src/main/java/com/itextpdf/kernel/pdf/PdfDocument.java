// Stand-in for the iText API over PDFBox: just the members the client calls.
package com.itextpdf.kernel.pdf;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {
    private final PdfWriter writer;
    private final PDDocument document = new PDDocument();

    public PdfDocument(PdfWriter writer) {
        this.writer = writer;
    }

    public PDDocument getPDDocument() {
        return document;
    }

    /** Writes the whole file to the writer's stream. */
    public void close() throws IOException {
        document.save(writer.out);
        document.close();
    }
}
