// Stand-in for the iText API over PDFBox: just the members the client calls.
package com.itextpdf.layout.element;

import com.itextpdf.layout.property.HorizontalAlignment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

/**
 * Cells fill rows left to right. Columns take their cells' set or preferred widths; when that is
 * too wide, unset columns shrink towards their minimum, then all shrink alike.
 */
public class Table extends BlockElement<Table> {
    private final int columns;
    private final List<Cell> cells = new ArrayList<>();
    private float[] columnWidths;
    private float[] rowHeights;
    private float offset;

    public Table(int numColumns) {
        columns = numColumns;
    }

    public Table addCell(Cell cell) {
        cell.parent = this;
        cells.add(cell);
        return this;
    }

    /** The cell added at that place, or null when there is none yet. */
    public Cell getCell(int row, int column) {
        int i = row * columns + column;
        return column < columns && i < cells.size() ? cells.get(i) : null;
    }

    /** {minimum, preferred, set (1) or not (0)} width per column. */
    private float[][] columnWidths(PDDocument doc) throws IOException {
        float[][] w = new float[3][columns];
        for (int i = 0; i < cells.size(); i++) {
            float[] cw = cells.get(i).widths(doc);
            w[0][i % columns] = Math.max(w[0][i % columns], cw[0]);
            w[1][i % columns] = Math.max(w[1][i % columns], cw[1]);
            w[2][i % columns] += cells.get(i).width == null ? 0 : 1;
        }
        return w;
    }

    private static float sum(float[] values) {
        float s = 0;
        for (float v : values) {
            s += v;
        }
        return s;
    }

    @Override
    float[] widths(PDDocument doc) throws IOException {
        float[][] w = columnWidths(doc);
        return new float[] {sum(w[0]), sum(w[1])};
    }

    @Override
    public float layout(PDDocument doc, float width) throws IOException {
        float[][] w = columnWidths(doc);
        columnWidths = w[1];
        float total = sum(columnWidths);
        float shrinkable = 0;
        for (int c = 0; c < columns; c++) {
            shrinkable += w[2][c] > 0 ? 0 : w[1][c] - w[0][c];
        }
        for (int c = 0; c < columns && total > width && shrinkable > 0; c++) {
            columnWidths[c] -= w[2][c] > 0 ? 0 : (w[1][c] - w[0][c]) * Math.min(1, (total - width) / shrinkable);
        }
        total = sum(columnWidths);
        for (int c = 0; c < columns && total > width; c++) {
            columnWidths[c] *= width / total;
        }
        total = Math.min(total, width);
        offset = alignment == HorizontalAlignment.CENTER ? (width - total) / 2 : alignment == HorizontalAlignment.RIGHT ? width - total : 0;
        rowHeights = new float[(cells.size() + columns - 1) / columns];
        for (int i = 0; i < cells.size(); i++) {
            rowHeights[i / columns] = Math.max(rowHeights[i / columns], cells.get(i).layout(doc, columnWidths[i % columns]));
        }
        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).height = rowHeights[i / columns];
        }
        return height = sum(rowHeights);
    }

    @Override
    public int parts() {
        return rowHeights.length;
    }

    @Override
    public float partHeight(int row) {
        return rowHeights[row];
    }

    @Override
    public void drawPart(PDPageContentStream cs, int row, float x, float top) throws IOException {
        x += offset;
        for (int c = 0; c < columns && row * columns + c < cells.size(); c++) {
            cells.get(row * columns + c).draw(cs, x, top);
            x += columnWidths[c];
        }
    }

    @Override
    void draw(PDPageContentStream cs, float x, float top) throws IOException {
        for (int r = 0; r < rowHeights.length; r++) {
            drawPart(cs, r, x, top);
            top -= rowHeights[r];
        }
    }
}
