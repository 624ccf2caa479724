// Stand-in for the iText API over PDFBox: just the members the client calls.
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.BlockElement;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** Stacks elements down the page (36 pt margins by default) and starts a new page when one does not fit. */
public class Document {
    private final PdfDocument pdf;
    private final PageSize pageSize;
    private float top = 36, right = 36, bottom = 36, left = 36;
    private float y;
    private PDPageContentStream cs;

    public Document(PdfDocument pdf) {
        this(pdf, PageSize.A4);
    }

    public Document(PdfDocument pdf, PageSize pageSize) {
        this.pdf = pdf;
        this.pageSize = pageSize;
    }

    public void setMargins(float top, float right, float bottom, float left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    private void newPage() throws IOException {
        if (cs != null) {
            cs.close();
        }
        PDPage page = new PDPage(new PDRectangle(pageSize.getWidth(), pageSize.getHeight()));
        pdf.getPDDocument().addPage(page);
        cs = new PDPageContentStream(pdf.getPDDocument(), page);
        y = pageSize.getHeight() - top;
    }

    /**
     * Declares IOException, unlike iText's add, which throws no checked exception.
     */
    public Document add(BlockElement<?> element) throws IOException {
        if (cs == null) {
            newPage();
        }
        element.layout(pdf.getPDDocument(), pageSize.getWidth() - left - right);
        for (int i = 0; i < element.parts(); i++) {
            if (y - element.partHeight(i) < bottom && y < pageSize.getHeight() - top) {
                newPage();
            }
            element.drawPart(cs, i, left, y);
            y -= element.partHeight(i);
        }
        return this;
    }

    /**
     * With nothing added, this stub writes one blank page, whereas iText fails closing a document
     * without pages.
     */
    public void close() throws IOException {
        if (cs == null) {
            newPage();
        }
        cs.close();
        pdf.close();
    }
}
