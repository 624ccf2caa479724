// Stand-in for the iText API over PDFBox: just the members the client calls.
package com.itextpdf.layout.element;

import com.itextpdf.layout.borders.Border;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

/** Elements stacked inside padding (2 pt) and a 0.5 pt border; the row sets its height. */
public class Cell extends BlockElement<Cell> {
    private final List<BlockElement<?>> elements = new ArrayList<>();
    private Border border = new Border(0.5f);
    private float paddingTop = 2, paddingRight = 2, paddingBottom = 2, paddingLeft = 2;
    Float width;
    private float layoutWidth;

    public Cell add(BlockElement<?> element) {
        element.parent = this;
        elements.add(element);
        return this;
    }

    public Cell setBorder(Border border) {
        this.border = border;
        return this;
    }

    public Cell setPadding(float padding) {
        paddingTop = paddingRight = paddingBottom = paddingLeft = padding;
        return this;
    }

    public Cell setPaddingLeft(float padding) {
        paddingLeft = padding;
        return this;
    }

    public Cell setPaddingBottom(float padding) {
        paddingBottom = padding;
        return this;
    }

    public Cell setWidth(float width) {
        this.width = width;
        return this;
    }

    @Override
    float[] widths(PDDocument doc) throws IOException {
        float[] w = {0, 0};
        for (BlockElement<?> e : elements) {
            float[] ew = e.widths(doc);
            w[0] = Math.max(w[0], ew[0] + paddingLeft + paddingRight);
            w[1] = Math.max(w[1], ew[1] + paddingLeft + paddingRight);
        }
        return width == null ? w : new float[] {width, width};
    }

    @Override
    public float layout(PDDocument doc, float width) throws IOException {
        layoutWidth = width;
        height = paddingTop + paddingBottom;
        for (BlockElement<?> e : elements) {
            height += e.layout(doc, width - paddingLeft - paddingRight);
        }
        return height;
    }

    @Override
    void draw(PDPageContentStream cs, float x, float top) throws IOException {
        if (border != null) {
            cs.setLineWidth(border.getWidth());
            cs.addRect(x, top - height, layoutWidth, height);
            cs.stroke();
        }
        for (BlockElement<?> e : elements) {
            e.draw(cs, x + paddingLeft, top - paddingTop);
            top -= e.height;
        }
    }
}
