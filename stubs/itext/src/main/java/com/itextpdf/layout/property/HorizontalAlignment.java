// Stand-in for the iText API over PDFBox: just the members the client calls.
package com.itextpdf.layout.property;

public enum HorizontalAlignment {
    LEFT, CENTER, RIGHT
}
