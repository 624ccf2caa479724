// Stand-in for the iText API over PDFBox: just the members the client calls.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.font.PdfFont;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;

/** Text wrapped at spaces (runs of spaces kept) and at line breaks; leading 1.2, 1 pt above and below (so the 025/у talon fits one A5 page). */
public class Paragraph extends BlockElement<Paragraph> {
    private static final float MARGIN = 1;
    private final String text;
    private final List<String> lines = new ArrayList<>();
    private PDFont pdFont;

    public Paragraph(String text) {
        // A null text gives an empty paragraph in this stub, unlike iText, whose Paragraph(String)
        // hands the text to a Text element that throws IllegalArgumentException on null.
        this.text = text == null ? "" : text;
    }

    private void loadFont(PDDocument doc) throws IOException {
        PdfFont font = font();
        pdFont = font == null ? PDType1Font.HELVETICA : font.get(doc);
    }

    private float width(String s) throws IOException {
        return pdFont.getStringWidth(s) / 1000 * fontSize();
    }

    @Override
    float[] widths(PDDocument doc) throws IOException {
        loadFont(doc);
        float[] w = {0, 0};
        for (String line : text.split("\r?\n")) {
            w[1] = Math.max(w[1], width(line));
            for (String word : line.split(" ")) {
                w[0] = Math.max(w[0], width(word));
            }
        }
        return w;
    }

    @Override
    public float layout(PDDocument doc, float width) throws IOException {
        loadFont(doc);
        lines.clear();
        for (String line : text.split("\r?\n", -1)) {
            String current = "";
            for (String piece : line.split("(?<= )(?=[^ ])")) {
                if (!current.isEmpty() && width((current + piece).stripTrailing()) > width) {
                    lines.add(current);
                    current = "";
                }
                current += piece;
            }
            lines.add(current);
        }
        return height = lines.size() * fontSize() * 1.2f + 2 * MARGIN;
    }

    @Override
    void draw(PDPageContentStream cs, float x, float top) throws IOException {
        float size = fontSize();
        float y = top - MARGIN - size * 0.975f;
        for (String line : lines) {
            cs.setLineWidth(size / 30);
            cs.beginText();
            cs.setFont(pdFont, size);
            cs.setRenderingMode(bold() ? RenderingMode.FILL_STROKE : RenderingMode.FILL);
            cs.newLineAtOffset(x, y);
            cs.showText(line);
            cs.endText();
            if (underline()) {
                cs.setLineWidth(0.75f);
                cs.moveTo(x, y - 3);
                cs.lineTo(x + width(line), y - 3);
                cs.stroke();
            }
            y -= size * 1.2f;
        }
    }
}
