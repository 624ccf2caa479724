// Stand-in for the iText API over PDFBox: just the members the client calls.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.property.HorizontalAlignment;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

/** Font, size, bold and underline not set here are taken from the enclosing element. */
@SuppressWarnings("unchecked")
public abstract class BlockElement<T extends BlockElement<T>> {
    BlockElement<?> parent;
    HorizontalAlignment alignment;
    float height;
    private PdfFont font;
    private Float fontSize;
    private boolean bold;
    private boolean underline;

    public T setFont(PdfFont font) {
        this.font = font;
        return (T) this;
    }

    public T setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return (T) this;
    }

    public T setBold() {
        bold = true;
        return (T) this;
    }

    public T setUnderline() {
        underline = true;
        return (T) this;
    }

    public T setHorizontalAlignment(HorizontalAlignment alignment) {
        this.alignment = alignment;
        return (T) this;
    }

    PdfFont font() {
        return font != null || parent == null ? font : parent.font();
    }

    float fontSize() {
        return fontSize != null ? fontSize : parent != null ? parent.fontSize() : 12;
    }

    boolean bold() {
        return bold || parent != null && parent.bold();
    }

    boolean underline() {
        return underline || parent != null && parent.underline();
    }

    /** {minimum, preferred} width. */
    abstract float[] widths(PDDocument doc) throws IOException;

    /** Lays the element out to the given width and returns its height. */
    public abstract float layout(PDDocument doc, float width) throws IOException;

    /** Draws with the top left corner at (x, top). */
    abstract void draw(PDPageContentStream cs, float x, float top) throws IOException;

    /** Pieces a page break may fall between (table rows); one for other elements. */
    public int parts() {
        return 1;
    }

    public float partHeight(int part) {
        return height;
    }

    public void drawPart(PDPageContentStream cs, int part, float x, float top) throws IOException {
        draw(cs, x, top);
    }
}
