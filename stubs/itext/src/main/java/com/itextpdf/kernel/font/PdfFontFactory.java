// Stand-in for the iText API over PDFBox: just the members the client calls.
package com.itextpdf.kernel.font;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class PdfFontFactory {
    /** fontProgram is a URL or a file path of a TrueType font; text is always Unicode, so encoding is not used. */
    public static PdfFont createFont(String fontProgram, String encoding, boolean embedded) throws IOException {
        // encoding and embedded are ignored here, while iText honours both.
        URL url;
        try {
            url = new URL(fontProgram);
        } catch (MalformedURLException e) {
            url = new File(fontProgram).toURI().toURL();
        }
        try (InputStream in = url.openStream()) {
            return new PdfFont(in.readAllBytes());
        }
    }
}
