// Stand-in for the iText API over PDFBox: just the members the client calls.
package com.itextpdf.layout.borders;

public class Border {
    public static final Border NO_BORDER = null;
    private final float width;

    public Border(float width) {
        this.width = width;
    }

    public float getWidth() {
        return width;
    }
}
