// Stand-in for the iText API over PDFBox: just the members the client calls.
package com.itextpdf.kernel.geom;

public class PageSize {
    public static final PageSize A4 = new PageSize(595, 842);
    public static final PageSize A5 = new PageSize(420, 595);
    private final float width;
    private final float height;

    public PageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public PageSize rotate() {
        return new PageSize(height, width);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
