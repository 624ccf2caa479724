/*
 * Builds a printable outpatient form as PDF bytes in memory, from a user's organisation, an
 * appointment's person data and a booking slot. The constructor stores the three inputs and
 * resolves the bundled font's location. It then runs createDoc at once, so all rendering happens
 * during construction and getPdfBytes only hands back the result. createDoc lays the form out as a
 * series of borderless tables, one per numbered section. It fills in values from the person, the
 * first of their documents, addresses and insurance entries, and the slot's date, room and staff.
 * Sections without data are printed as label text with blank space. The PDF goes to a memory
 * stream and is copied into pdfBytes after the document is closed; if anything in createDoc
 * throws, the trace is printed and pdfBytes stays null.
 */
package su.veltatec.mis.plugins.desk.booking.printrep;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.property.HorizontalAlignment;

import java.io.ByteArrayOutputStream;

import su.veltatec.mis.client.main.model.User;
import su.veltatec.mis.plugins.desk.booking.service.dto.Appointment;
import su.veltatec.mis.plugins.desk.booking.service.dto.Slot;

/**
 * Each instance renders its form exactly once, from the constructor, and afterwards only exposes
 * the resulting bytes.
 */
public class TalonPdf {
    /**
     * Null until createDoc reaches its final step; remains null if any step of rendering threw.
     */
    private byte[] pdfBytes;

    /**
     * Returns the stored array itself rather than a copy, so a caller that modifies it changes
     * what later callers receive; null means rendering failed.
     */
    public byte[] getPdfBytes() {
        return pdfBytes;
    }

    /**
     * The three inputs are assigned before createDoc runs because createDoc reads all of them
     * through the fields; the font location must likewise be set before that call.
     */
    public TalonPdf(User userInfo, Appointment appointment, Slot slot) {
        this.userInfo = userInfo;
        this.appointment = appointment;
        this.slot = slot;
        // Resolves the bundled TrueType font as a classpath URL string, which PdfFontFactory
        // accepts as its font path. If the resource is absent, getResource returns null and
        // toString throws here, outside createDoc's try block, so the constructor itself fails.
        FONT = this.getClass().getClassLoader().getResource("font/times.ttf").toString();
        createDoc();
    }

    /**
     * Sections are added top to bottom, so the order of doc.add calls is the printed order. Cells
     * fill a table row by row, so a table with n columns and n cells forms a single line.
     */
    private void createDoc() {
        try {
            // Encoding Cp1251 covers the Cyrillic characters every label uses. The true flag
            // embeds the font program in the PDF, so the text renders without the font being
            // installed where the file is opened.
            rusFont = PdfFontFactory.createFont(FONT, "Cp1251", true);
            // The writer targets a memory buffer, which later becomes pdfBytes; nothing is written
            // to disk.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PdfWriter pdfWriter = new PdfWriter(out);
            PdfDocument pdf = new PdfDocument(pdfWriter);
            // rotate swaps width and height, giving a landscape A5 page.
            PageSize pagesize = PageSize.A5.rotate();
            doc = new Document(pdf, pagesize);
            // iText takes margins as top, right, bottom, left, so the left margin is 25 points and
            // the other three are 15.
            doc.setMargins(15.0f, 15.0f, 15.0f, 25.0f);

            // Two columns side by side: the organisation block in a 450-point cell and the form
            // caption in a 150-point cell.
            Table headerTable = new Table(2);
            headerTable.setHorizontalAlignment(HorizontalAlignment.CENTER);

            Cell moCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setHorizontalAlignment(HorizontalAlignment.CENTER)
                    .setWidth(450);

            // The organisation name comes from userInfo through getProfile and getOrg; a null at
            // any step of that chain throws, and the catch below leaves pdfBytes null.
            Paragraph moParagraph = new Paragraph(userInfo.getProfile().getOrg().getName())
                    .setFont(rusFont)
                    .setFontSize(8)
                    .setHorizontalAlignment(HorizontalAlignment.CENTER);
            moCell.add(moParagraph);

            // A smaller caption printed beneath the organisation name, inside the same cell.
            moCell.add(new Paragraph("наименование МО")
                    .setFont(rusFont)
                    .setFontSize(6)
                    .setHorizontalAlignment(HorizontalAlignment.CENTER));
            headerTable.addCell(moCell);


            // Narrower cell on the right that holds the regulatory caption.
            Cell formCaptionCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setHorizontalAlignment(HorizontalAlignment.RIGHT)
                    .setWidth(150);

            // Newlines inside the single string split the caption into four printed lines within
            // one paragraph.
            Paragraph formCaptionParagraph = new Paragraph("Медицинская документация\n" +
                    "Форма №025/у\n" +
                    "утверждена приказом МЗ РФ\n" +
                    "от 15.12.2014 № 834н")
                    .setFont(rusFont)
                    .setFontSize(6)
                    .setHorizontalAlignment(HorizontalAlignment.CENTER);
            formCaptionCell.add(formCaptionParagraph);
            headerTable.addCell(formCaptionCell);

            doc.add(headerTable);

            // A single column, so the title cell and the nested card-number table stack
            // vertically.
            Table mainHeaderTable = new Table(1);
            mainHeaderTable.setHorizontalAlignment(HorizontalAlignment.CENTER);

            Cell mainHeaderCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setHorizontalAlignment(HorizontalAlignment.CENTER);

            mainHeaderCell.add(new Paragraph("ТАЛОН АМБУЛАТОРНОГО ПАЦИЕНТА")
                    .setFont(rusFont)
                    .setFontSize(9));

            // A nested two-column table pairs the card-number label with its value; it is placed
            // in the second cell of mainHeaderTable below.
            Table medicalFileTable = new Table(2);

            Cell medicalFileLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(100)
                    .setHorizontalAlignment(HorizontalAlignment.RIGHT);
            // setFont and setFontSize here apply to the cell returned by add, not to the
            // paragraph. The paragraph inherits them from the cell, so the text looks the same as
            // if the paragraph had been styled.
            medicalFileLabelCell.add(new Paragraph("№ медицинской карты:"))
                        .setFont(rusFont)
                    .setFontSize(10);
            medicalFileTable.addCell(medicalFileLabelCell);

            Cell medicalFileValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(100)
                    .setHorizontalAlignment(HorizontalAlignment.LEFT);
            // Prints the medical file code when the file exists and its code is non-null and
            // non-empty; otherwise a run of underscores gives a blank line to write on. Font, bold
            // and underline are again set on the cell and inherited by the paragraph.
            medicalFileValueCell
                    .add(new Paragraph((appointment.getPerson().getMedicalFile() != null &&
                            appointment.getPerson().getMedicalFile().getCode() != null &&
                            !appointment.getPerson().getMedicalFile().getCode().equals("")) ? appointment.getPerson().getMedicalFile().getCode() : "_______"))
                    .setFont(rusFont)
                    .setFontSize(10)
                    .setBold()
                    .setUnderline();
            medicalFileTable.addCell(medicalFileValueCell);


            // Adding the title cell before the nested table puts the title above the card-number
            // line.
            mainHeaderTable.addCell(mainHeaderCell);

            mainHeaderTable.addCell(new Cell()
                    .setBorder(Border.NO_BORDER)
                    .add(medicalFileTable));

            doc.add(mainHeaderTable);

            // Three columns but only three cells: the end-of-treatment label has no value cell
            // after it.
            Table row1Table = new Table(3);

            Cell beginDateLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(120);
            beginDateLabelCell.add(new Paragraph("1. Дата начала лечения:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row1Table.addCell(beginDateLabelCell);

            // The date-and-room value sits in a 200-point column between the two date labels.
            Cell beginDateCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(200);
            // Text has the form '<date> Каб. <room>'. When a begin date is present, the 'T'
            // separator in its string form is replaced by a space; when the text has the form
            // yyyy-MM-ddTHH:mm it becomes yyyy-MM-dd HH:mm. Without a begin date, the slot's plain
            // date string is used. A null room leaves the line ending in 'Каб. '.
            Paragraph beginDateParagraph = new Paragraph(String.format("%s Каб. %s",
                    (slot.getBeginDate() == null ? slot.getDate().toString() : slot.getBeginDate().toString().replace("T", " ")),
                    (slot.getRoom() == null ? "" : slot.getRoom())))
                    .setFont(rusFont)
                    .setFontSize(10)
                    .setBold()
                    .setUnderline();
            beginDateCell.add(beginDateParagraph);
            row1Table.addCell(beginDateCell);

            Cell endDateLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(120);
            endDateLabelCell.add(new Paragraph("Дата окончания лечения:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row1Table.addCell(endDateLabelCell);

            doc.add(row1Table);

            // Four columns: the patient code label, an empty code cell, the name label and the
            // person's name.
            Table row2Table = new Table(4);

            Cell patientCodeLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(80);
            patientCodeLabelCell.add(new Paragraph("2. Код пациента:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row2Table.addCell(patientCodeLabelCell);

            // Has no content, so nothing is printed for the patient code, but the cell still takes
            // its 80-point column and keeps the name label in place.
            Cell patientCodeCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(80);
            row2Table.addCell(patientCodeCell);

            Cell patientLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(50);
            patientLabelCell.add(new Paragraph("Ф.И.О.:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row2Table.addCell(patientLabelCell);

            Cell patientCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(350);
            // The name is passed as is, with no null fallback, unlike SNILS and job below.
            Paragraph patientParagraph = new Paragraph(appointment.getPerson().getName())
                    .setFont(rusFont)
                    .setFontSize(10)
                    .setBold()
                    .setUnderline();
            patientCell.add(patientParagraph);
            row2Table.addCell(patientCell);

            doc.add(row2Table);


            // Six columns holding three label/value pairs: gender, birth date and SNILS.
            Table row3Table = new Table(6);

            Cell genderLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(30);
            genderLabelCell.add(new Paragraph("3. Пол:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row3Table.addCell(genderLabelCell);

            Cell genderValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(50);
            // Bold and underline are set on the cell here and reach the gender text by
            // inheritance.
            genderValueCell
                    .add(new Paragraph(appointment.getPerson().getGender())
                            .setFont(rusFont)
                            .setFontSize(10))
                    .setBold()
                    .setUnderline();
            row3Table.addCell(genderValueCell);

            Cell birthdateLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(80);
            birthdateLabelCell.add(new Paragraph("4. Дата рождения:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row3Table.addCell(birthdateLabelCell);

            Cell birthdateValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(120);
            // The birth date goes through toString with no null check, so a missing birth date
            // throws a NullPointerException. The catch below absorbs it, leaving pdfBytes null.
            birthdateValueCell
                    .add(new Paragraph(appointment.getPerson().getBirthdate().toString())
                            .setFont(rusFont)
                            .setFontSize(10))
                    .setBold()
                    .setUnderline();
            row3Table.addCell(birthdateValueCell);

            Cell snilsLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(40);
            snilsLabelCell.add(new Paragraph("СНИЛС:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row3Table.addCell(snilsLabelCell);

            Cell snilsValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(60);
            // A null SNILS prints as an empty underlined cell instead of failing.
            snilsValueCell
                    .add(new Paragraph(appointment.getPerson().getSnils() == null ? "" : appointment.getPerson().getSnils())
                            .setFont(rusFont)
                            .setFontSize(10))
                    .setBold()
                    .setUnderline();
            row3Table.addCell(snilsValueCell);

            doc.add(row3Table);


            // Only the first document in the person's list is printed. An empty or null list
            // leaves the type, series and number blank; a missing series or number is left blank.
            Table row5Table = new Table(6);
            Cell docTypeLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(160);
            docTypeLabelCell.add(new Paragraph("5. Документ, удостов.личность:  ")
                    .setFont(rusFont)
                    .setFontSize(10));
            row5Table.addCell(docTypeLabelCell);
            Cell docTypeValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(220);
            // getType is dereferenced without its own null check, so a first document with no type
            // throws, and the catch leaves pdfBytes null.
            docTypeValueCell
                    .add(new Paragraph(appointment.getPerson().getPersonInfo().getDocumentList() != null && !appointment.getPerson().getPersonInfo().getDocumentList().isEmpty() ? appointment.getPerson().getPersonInfo().getDocumentList().get(0).getType().getName() : "")
                            .setFont(rusFont)
                            .setFontSize(10))
                    .setBold()
                    .setUnderline();
            row5Table.addCell(docTypeValueCell);

            Cell docSeriaLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(40);
            docSeriaLabelCell.add(new Paragraph("серия:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row5Table.addCell(docSeriaLabelCell);
            Cell docSeriaValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(40);
            docSeriaValueCell
                    .add(new Paragraph(appointment.getPerson().getPersonInfo().getDocumentList() != null && !appointment.getPerson().getPersonInfo().getDocumentList().isEmpty() && appointment.getPerson().getPersonInfo().getDocumentList().get(0).getSeria() != null ? appointment.getPerson().getPersonInfo().getDocumentList().get(0).getSeria() : "")
                            .setFont(rusFont)
                            .setFontSize(10))
                    .setBold()
                    .setUnderline();
            row5Table.addCell(docSeriaValueCell);

            Cell docNumLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(40);
            docNumLabelCell.add(new Paragraph("номер:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row5Table.addCell(docNumLabelCell);
            Cell docNumValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(60);
            docNumValueCell
                    .add(new Paragraph(appointment.getPerson().getPersonInfo().getDocumentList() != null && !appointment.getPerson().getPersonInfo().getDocumentList().isEmpty() && appointment.getPerson().getPersonInfo().getDocumentList().get(0).getNumber() != null ? appointment.getPerson().getPersonInfo().getDocumentList().get(0).getNumber() : "")
                            .setFont(rusFont)
                            .setFontSize(10))
                    .setBold()
                    .setUnderline();
            row5Table.addCell(docNumValueCell);

            doc.add(row5Table);

            // Two columns: the label and the plain text of the first address. An empty or null
            // list, or a null plain field, prints blank.
            Table row6Table = new Table(2);

                Cell addressLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            addressLabelCell.add(new Paragraph("6. Адрес: ")
                    .setFont(rusFont)
                    .setFontSize(10));
            row6Table.addCell(addressLabelCell);
            Cell addressValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            addressValueCell
                    .add(new Paragraph(appointment.getPerson().getPersonInfo().getAddressList() != null && !appointment.getPerson().getPersonInfo().getAddressList().isEmpty() ? (appointment.getPerson().getPersonInfo().getAddressList().get(0).getPlain() == null ? "" : appointment.getPerson().getPersonInfo().getAddressList().get(0).getPlain()) : "")
                            .setFont(rusFont)
                            .setFontSize(10))
                    .setBold()
                    .setUnderline();
            row6Table.addCell(addressValueCell);

            doc.add(row6Table);


            Table row7Table = new Table(1);

            Cell row7Cell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            // Runs of spaces inside the literal separate the headings and leave room to write
            // values by hand; changing them moves those gaps.
            row7Cell.add(new Paragraph("7. Житель:                                     Код территории:                             Территория:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row7Table.addCell(row7Cell);

            doc.add(row7Table);

            Table row8Table = new Table(1);

            Cell row8Cell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            // Social status and benefit category are printed as headings only; no person data
            // fills them.
            row8Cell.add(new Paragraph("8. Социальный статус:                                    9. Категория льготности")
                    .setFont(rusFont)
                    .setFontSize(10));
            row8Table.addCell(row8Cell);

            doc.add(row8Table);

            // Row 10 is built but not added to the document
            Table row10Table = new Table(1);

            Cell row10Cell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            row10Cell.add(new Paragraph("10. Инвалидность: состояние:                                    Группа:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row10Table.addCell(row10Cell);

            // Four columns: the policy number and the issuing organisation, both taken from the
            // first insurance entry.
            Table row11Table = new Table(4);

            Cell insuranceNumberLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(80);
            insuranceNumberLabelCell.add(new Paragraph("11. Полис ОМС:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row11Table.addCell(insuranceNumberLabelCell);

            Cell insuranceNumberValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(120);
            // Only the list's presence is checked; the result of getFullNumber goes straight into
            // the paragraph.
            insuranceNumberValueCell
                    .add(new Paragraph(appointment.getPerson().getPersonInfo().getInsuranceList() != null && !appointment.getPerson().getPersonInfo().getInsuranceList().isEmpty() ? appointment.getPerson().getPersonInfo().getInsuranceList().get(0).getFullNumber() : "")
                            .setFont(rusFont)
                            .setFontSize(10))
                    .setBold()
                    .setUnderline();
            row11Table.addCell(insuranceNumberValueCell);

            Cell insuranceOrgLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            insuranceOrgLabelCell.add(new Paragraph("Кем выдан:  ")
                    .setFont(rusFont)
                    .setFontSize(10));
            row11Table.addCell(insuranceOrgLabelCell);
            Cell insuranceOrgValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            // getSmo is dereferenced directly, so an insurance entry with no SMO throws and
            // rendering stops through the catch.
            insuranceOrgValueCell
                    .add(new Paragraph(appointment.getPerson().getPersonInfo().getInsuranceList() != null && !appointment.getPerson().getPersonInfo().getInsuranceList().isEmpty() ? appointment.getPerson().getPersonInfo().getInsuranceList().get(0).getSmo().getShortName() : "")
                            .setFont(rusFont)
                            .setFontSize(10))
                    .setBold()
                    .setUnderline();
            row11Table.addCell(insuranceOrgValueCell);

            doc.add(row11Table);

            Table row12Table = new Table(2);

            Cell jobLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            jobLabelCell.add(new Paragraph("12. Место работы:  ")
                    .setFont(rusFont)
                    .setFontSize(10));
            row12Table.addCell(jobLabelCell);
            Cell jobValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            // A null job prints as a blank underlined cell.
            jobValueCell
                    .add(new Paragraph(appointment.getPerson().getJob() == null ? "" : appointment.getPerson().getJob())
                            .setFont(rusFont)
                            .setFontSize(10))
                    .setBold()
                    .setUnderline();
            row12Table.addCell(jobValueCell);

            doc.add(row12Table);

            Table row13Table = new Table(1);

            Cell payTypeCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            // Printed as a fixed legend of numbered options; the form carries no selected payment
            // type.
            payTypeCell.add(new Paragraph("13. Вид оплаты: 1-ОМС; 2-ДМС; 3-бюджет; 4-платные услуги; 5-другое")
                    .setFont(rusFont)
                    .setFontSize(10));
            row13Table.addCell(payTypeCell);

            doc.add(row13Table);

            Table row14Table = new Table(4);

            Cell staffCodeLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(100);
            staffCodeLabelCell.add(new Paragraph("14. Специалист: Код:")
                    .setFont(rusFont)
                    .setFontSize(10));
            row14Table.addCell(staffCodeLabelCell);

            Cell staffCodeValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(100);
            // The staff code is always printed empty. Bold and underline are set on the paragraph
            // itself here, unlike most value cells, which set them on the cell.
            staffCodeValueCell
                    .add(new Paragraph("")
                            .setFont(rusFont)
                            .setFontSize(10)
                            .setBold()
                            .setUnderline());
            row14Table.addCell(staffCodeValueCell);

            Cell staffLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            staffLabelCell.add(new Paragraph("ФИО:  ")
                    .setFont(rusFont)
                    .setFontSize(10));
            row14Table.addCell(staffLabelCell);
            Cell staffValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            // The staff name comes from the slot, not the appointment; a slot without staff throws
            // and rendering stops through the catch.
            staffValueCell
                    .add(new Paragraph(slot.getStaff().getName())
                            .setFont(rusFont)
                            .setFontSize(10))
                    .setBold()
                    .setUnderline();
            row14Table.addCell(staffValueCell);

            doc.add(row14Table);

            // Three columns: the place-of-service legend at 240 points, then the specialty label
            // and the staff post name.
            Table row15Table = new Table(3);

            Cell placeCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0)
                    .setWidth(240);
            placeCell.add(new Paragraph("15. Место обслуживания: 1-поликлиника; 2-на дому")
                    .setFont(rusFont)
                    .setFontSize(10));
            row15Table.addCell(placeCell);

            Cell staffSpecLabelCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            staffSpecLabelCell.add(new Paragraph("Специальность:  ")
                    .setFont(rusFont)
                    .setFontSize(10));
            row15Table.addCell(staffSpecLabelCell);
            Cell staffSpecValueCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            staffSpecValueCell
                    .add(new Paragraph(slot.getStaff().getPostName())
                            .setFont(rusFont)
                            .setFontSize(10)
                            .setBold()
                            .setUnderline());
            row15Table.addCell(staffSpecValueCell);

            doc.add(row15Table);

            // One column: each remaining section is its own cell, so each prints on its own line
            // in the order added.
            Table otherRowsTable = new Table(1);

            Cell goalCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            goalCell.add(new Paragraph("16. Случай обслуживания: Цель: 1-лечебно-диагностическая; 2-проведение профпрививок.")
                    .setFont(rusFont)
                    .setFontSize(10));
            otherRowsTable.addCell(goalCell);
            Cell caseTypeCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            caseTypeCell.add(new Paragraph("Случай: 1-первичный; 2-повторный                  Окончание: 1-законченный; 2-не законченный; 3-переходной")
                    .setFont(rusFont)
                    .setFontSize(10));
            otherRowsTable.addCell(caseTypeCell);

            Cell reasonCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            reasonCell.add(new Paragraph("Причина: 1-направлен в др.ЛПУ; 2-направлен в дн. стационар; 3-направлен в стационар; 4-отказ больного от леч.")
                    .setFont(rusFont)
                    .setFontSize(10));
            otherRowsTable.addCell(reasonCell);

            Cell caseResultCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            caseResultCell.add(new Paragraph("Исход: 1-без изменений; 2-выздоровление; 3-выход на инвалидность; 4-летальный исход; 5-улучшение; 6-ухудшение.")
                    .setFont(rusFont)
                    .setFontSize(10));
            otherRowsTable.addCell(caseResultCell);

            Cell visitsCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            visitsCell.add(new Paragraph("17. Посещения: В ЛПУ -                     На дому -")
                    .setFont(rusFont)
                    .setFontSize(10));
            otherRowsTable.addCell(visitsCell);

            Cell diagnosTypeCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            diagnosTypeCell.add(new Paragraph("18. Характер заболевания: 1-впервые в жизни установленное (+); 2-диагноз установлен в предыдущем году или ранее (-)")
                    .setFont(rusFont)
                    .setFontSize(10));
            otherRowsTable.addCell(diagnosTypeCell);

            Cell traumaCell = new Cell().setBorder(Border.NO_BORDER)
                    .setPadding(0);
            traumaCell.add(new Paragraph("19. Травма: -производственная: 1-промышленная; 2-транспортная; 3-в т.ч. автодорожная; 4-сельскохозяйственная; 5-прочие")
                    .setFont(rusFont)
                    .setFontSize(10));
            // A second paragraph in the same cell keeps the non-occupational trauma list together
            // with the occupational one under item 19.
            traumaCell.add(new Paragraph("-непроизводственная: 6-бытовая; 7-уличная; 8-транспортная; 9-в т.ч. автодорожная; 10-школьная; 11-спортивная; 12-прочие")
                    .setFont(rusFont)
                    .setFontSize(10));
            otherRowsTable.addCell(traumaCell);

            Cell diagnosCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(0);
            // The last element added; the label is printed with no value after it.
            diagnosCell.add(new Paragraph("20. Диагноз:")
                    .setFont(rusFont)
                    .setFontSize(10));
            otherRowsTable.addCell(diagnosCell);

            doc.add(otherRowsTable);

            // Closing finalizes the PDF and flushes it into out. This must happen before
            // toByteArray, or the copied bytes would be incomplete.
            doc.close();
            pdfBytes = out.toByteArray();
        } catch (Exception ex) {
            // Any failure, including the null cases noted above, is only printed; the constructor
            // returns normally and pdfBytes stays null.
            ex.printStackTrace();
        }
    }

    /**
     * Classpath URL string of the bundled font, set in the constructor before createDoc reads it.
     */
    private String FONT;
    /**
     * Created once in createDoc and applied to every paragraph or cell, so all text uses the
     * embedded Cp1251-encoded font.
     */
    private PdfFont rusFont;

    /**
     * Used only within createDoc and closed before that method finishes.
     */
    private Document doc;

    /**
     * Inputs kept from the constructor. createDoc reads the organisation from userInfo, the
     * person's details from appointment, and the date, room and staff from slot.
     */
    private User userInfo;
    private Appointment appointment;
    private Slot slot;
}
