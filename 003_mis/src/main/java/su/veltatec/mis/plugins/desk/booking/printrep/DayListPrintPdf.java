/*
 * Renders a day list of booked appointments into an in-memory PDF using iText: the constructor
 * loads a Times font from the classpath and builds the whole document at once, after which
 * getPdfBytes returns the result. A header line takes the date and staff of the first slot, then a
 * two-column borderless table lists each slot that has appointments, with time and schedule type
 * on the left and, per appointment, patient name and contact details on the right. The index field
 * holds the next free row pair and is shared by setSlotData and setAppointment, so they run in
 * slot order from the single setData call.
 */
package su.veltatec.mis.plugins.desk.booking.printrep;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;

import java.io.ByteArrayOutputStream;
import java.util.List;

import su.veltatec.mis.plugins.common.service.dto.PersonInfo;
import su.veltatec.mis.plugins.desk.booking.service.dto.Appointment;
import su.veltatec.mis.plugins.desk.booking.service.dto.Slot;

public class DayListPrintPdf {
    private Document doc;
    private Table table;

    private List<Slot> slotList;

    private int index;

    /**
     * Stays null when the slot list is null or empty or when building fails, so callers of
     * getPdfBytes must handle null.
     */
    private byte[] pdfBytes;

    public byte[] getPdfBytes() {
        return pdfBytes;
    }
    private String FONT;
    private PdfFont rusFont;

    public DayListPrintPdf(List<Slot> slotList) {
        this.slotList = slotList;
        // getResource returns null when the font is not on the classpath, and toString then
        // throws, failing the constructor.
        FONT = getClass().getClassLoader().getResource("font/times.ttf").toString();
        setData();
    }

    private void setData() {
        index = 0;
        if (slotList == null || slotList.isEmpty()) return;
        try {
            // Cp1251 encoding with the font embedded lets the Cyrillic labels and names render.
            rusFont = PdfFontFactory.createFont(FONT, "Cp1251", true);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PdfWriter pdfWriter = new PdfWriter(out);
            PdfDocument pdf = new PdfDocument(pdfWriter);
            doc = new Document(pdf);

            // Date and staff come from the first slot only, so a different date or staff on later
            // slots never appears in the header.
            Paragraph staff = new Paragraph(String.format("%s %s", slotList.get(0).getDate().toString(), slotList.get(0).getStaff().toString())).setFont(rusFont).setBold().setFontSize(14);
            doc.add(staff);

            table = new Table(2);

            slotList.forEach(this::setSlotData);

            doc.add(table);

            // Closing flushes all content into the stream; the bytes are read only after this so
            // the PDF is complete.
            doc.close();
            pdfBytes = out.toByteArray();
        } catch (Exception ex) {
            // Any failure is only printed, leaving pdfBytes null.
            ex.printStackTrace();
        }
    }

    private void setSlotData(Slot slot) {
        if (slot.getAppointmentList() == null || slot.getAppointmentList().isEmpty()) return;
        // When the begin date is null an empty time is printed; the end date is read only when the
        // begin date exists.
        Paragraph slotTime = new Paragraph(String.format("%s",
                (slot.getBeginDate() == null) ? "" : String.format("%s - %s", slot.getBeginDate().toLocalTime().toString(),
                        slot.getEndDate().toLocalTime().toString()))).setFont(rusFont);
        Paragraph slotType = new Paragraph(slot.getScheduleType().getName()).setFont(rusFont);

        // These four cells form two rows at the current index: the bold first row holds time and
        // patient name, the second holds schedule type and details with 10 units of bottom padding
        // to separate entries.
        table.addCell(new Cell().setBorder(Border.NO_BORDER).setBold().setPadding(0).setPaddingLeft(5));
        table.addCell(new Cell().setBorder(Border.NO_BORDER).setBold().setPadding(0));
        table.addCell(new Cell().setBorder(Border.NO_BORDER).setPadding(0).setPaddingBottom(10).setPaddingLeft(5));
        table.addCell(new Cell().setBorder(Border.NO_BORDER).setPadding(0).setPaddingBottom(10));

        // Time and type go only beside the slot's first appointment; rows added for later
        // appointments keep empty left cells.
        table.getCell(index, 0).add(slotTime);
        table.getCell(index + 1, 0).add(slotType);

        slot.getAppointmentList().forEach(appointment -> {
            setAppointment(appointment, slot.getScheduleType().getCode());
        });
    }

    private void setAppointment(Appointment appointment, String slotType) {

        Paragraph patientName = new Paragraph(appointment.getPerson().toString()).setFont(rusFont);
        PersonInfo persInfo = appointment.getPerson().getPersonInfo();
        // Only the first phone, insurance and address are used, and each field falls back to "-"
        // when missing or empty; the call address line is appended only when the slot's
        // schedule-type code equals "ДОМ".
        Paragraph infoLabel = new Paragraph(String.format("телефон: %s, полис: %s, адрес: %s, комментарий: %s%s",
                (persInfo != null && persInfo.getPhoneList() != null && !persInfo.getPhoneList().isEmpty()) ? persInfo.getPhoneList().get(0).getPhone() : "-",
                (persInfo != null && persInfo.getInsuranceList() != null && !persInfo.getInsuranceList().isEmpty()) ? persInfo.getInsuranceList().get(0).getFullNumber() : "-",
                (persInfo != null && persInfo.getAddressList() != null && !persInfo.getAddressList().isEmpty() && persInfo.getAddressList().get(0).getPlain() != null && !persInfo.getAddressList().get(0).getPlain().equals("")) ? persInfo.getAddressList().get(0).getPlain() : "-",
                (appointment.getComment() != null && !appointment.getComment().equals("")) ? appointment.getComment() : "-",
                !slotType.equals("ДОМ") ? "" : String.format("\nАдрес вызова: %s",
                        (appointment.getAddress() != null && !appointment.getAddress().equals("")) ? appointment.getAddress() : "-"))).setFont(rusFont);

        // for every appointment after the first one of a slot, add a new pair of rows
        if (table.getCell(index, 0) == null) {
            // For a slot's first appointment the rows already exist from setSlotData, so only
            // later appointments reach this branch.
            table.addCell(new Cell().setBorder(Border.NO_BORDER).setBold().setPadding(0).setPaddingLeft(5));
            table.addCell(new Cell().setBorder(Border.NO_BORDER).setBold().setPadding(0));
            table.addCell(new Cell().setBorder(Border.NO_BORDER).setPadding(0).setPaddingBottom(10).setPaddingLeft(5));
            table.addCell(new Cell().setBorder(Border.NO_BORDER).setPadding(0).setPaddingBottom(10));
        }

        table.getCell(index, 1).add(patientName);
        table.getCell(index + 1, 1).add(infoLabel);

        // Moves past this appointment's row pair; e.g. a slot with three appointments starting at
        // index 0 fills rows 0–1, 2–3 and 4–5, and the next slot starts at row 6.
        index += 2;
    }
}
