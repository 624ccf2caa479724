/*
 * Prints without a dialog. JavaFX nodes go through a JavaFX PrinterJob, and PDF bytes are loaded
 * with PDFBox and sent through an AWT PrinterJob.
 */
package su.veltatec.mis.plugins.desk.booking.printrep;

import java.awt.print.PrinterException;
import java.io.IOException;

import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Sends nodes and PDF files to the default printer without a dialog.
 */
public class PrintReport {

    public void printNode(Node node, Window owner) {
        // createPrinterJob returns null when no printer is available, so nothing is printed in
        // that case.
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job != null && job.printPage(node)) {
            // endJob runs only when printPage succeeded.
            job.endJob();
        }
    }

    public void printPdf(byte[] pdf) throws IOException, PrinterException {
        // try-with-resources closes the PDF document after print returns, and also when loading or
        // printing throws.
        try (PDDocument document = PDDocument.load(pdf)) {
            java.awt.print.PrinterJob job = java.awt.print.PrinterJob.getPrinterJob();
            job.setPageable(new PDFPageable(document));
            job.print();
        }
    }
}
