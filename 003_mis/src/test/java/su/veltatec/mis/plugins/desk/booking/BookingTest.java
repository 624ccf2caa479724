/*
 * Drives the Регистратура tab end to end. Each test saves a doctor's schedule day through
 * ErService and books some slots directly through the service. It then opens the tab as the reg
 * user and works the department, speciality and doctor combos, the month view, the calendar
 * entries and their context menu, the patient search and the appointment panel. Results are
 * checked on the calendar entries, in message boxes, in the test server's store and, for printing,
 * in the PDF files that appear on disk. Most tests take a day of their own counted from D, so
 * their schedules and bookings do not meet.
 */
package su.veltatec.mis.plugins.desk.booking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.veltatec.mis.TestFx.all;
import static su.veltatec.mis.TestFx.answer;
import static su.veltatec.mis.TestFx.button;
import static su.veltatec.mis.TestFx.find;
import static su.veltatec.mis.TestFx.fx;
import static su.veltatec.mis.TestFx.run;
import static su.veltatec.mis.TestFx.waitFor;
import static su.veltatec.mis.TestFx.window;

import com.calendarfx.model.Entry;
import com.calendarfx.view.CalendarView;
import com.calendarfx.view.YearMonthView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import su.veltatec.mis.TestFx;
import su.veltatec.mis.client.App;
import su.veltatec.mis.plugins.common.PatientSearchView;
import su.veltatec.mis.plugins.common.service.dto.Person;
import su.veltatec.mis.plugins.desk.booking.service.ErService;
import su.veltatec.mis.plugins.desk.booking.service.dto.Appointment;
import su.veltatec.mis.plugins.desk.booking.service.dto.DoctorDayInterval;
import su.veltatec.mis.plugins.desk.booking.service.dto.DoctorScheduleDay;
import su.veltatec.mis.plugins.desk.booking.service.dto.ScheduleDictMessage;
import su.veltatec.mis.plugins.desk.booking.service.dto.Slot;
import su.veltatec.mis.plugins.desk.booking.service.dto.Staff;

/**
 * Doctor 3 (department 2) for the dictionary job, doctor 2 (the reg user's department 1) and 1 for the other jobs,
 * 6 for the rules; each case on its own day. Printed PDFs land in /tmp/cups-pdf (CUPS with cups-pdf, .ci/run).
 */
class BookingTest {
    /**
     * Base day, 500 days from today; the tests use D plus 1 to 7 days.
     */
    static final LocalDate D = LocalDate.now().plusDays(500);
    /**
     * A day already past, for the rules on past slots.
     */
    static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    /**
     * Listed before and after each print so the new PDF can be told apart.
     */
    static final Path PRINTED = Path.of("/tmp/cups-pdf");
    static ErService er;

    @BeforeAll
    static void start() throws Exception {
        TestFx.start();
        new App().init(); // as App.launch does: the dialogs are owned through App.getApp()
        er = new ErService();
    }

    /**
     * Waits up to 10 seconds for a service answer; a timeout or failure is thrown to the test.
     */
    static <T> T get(CompletionStage<T> s) throws Exception {
        return s.toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    /** Saves a day through the schedule plug-in's calls; intervals "ПП РЕГ,ЕПГУ 09:00 10:00 30" (type sources begin end step, "-" = none). */
    static void day(long doctor, LocalDate date, String... intervals) throws Exception {
        // The schedule dictionary supplies the type and source objects each interval must carry;
        // the codes in the spec pick them out.
        ScheduleDictMessage d = get(er.getScheduleDict());
        List<DoctorDayInterval> list = new ArrayList<>();
        for (String spec : intervals) {
            // Each '-' is removed first, so those fields become empty and then null. Splitting
            // with limit -1 keeps trailing empties, so 'ВНЕ РЕГ - - -' still gives five fields:
            // ВНЕ, РЕГ and three empty ones.
            String[] f = spec.replace("-", "").split(" ", -1);
            DoctorDayInterval i = new DoctorDayInterval();
            // An unknown type code fails here with NoSuchElementException.
            i.setScheduleType(d.getScheduleTypeList().stream().filter(t -> t.getCode().equals(f[0])).findFirst().get());
            // Sources are comma-separated, as in 'РЕГ,ЕПГУ'; each listed code that the dictionary
            // knows is attached.
            i.setRecordSourceList(d.getRecordSourceList().stream().filter(s -> List.of(f[1].split(",")).contains(s.getCode())).collect(Collectors.toList()));
            i.setBeginTime(f[2].isEmpty() ? null : LocalTime.parse(f[2]));
            i.setEndTime(f[3].isEmpty() ? null : LocalTime.parse(f[3]));
            i.setInterval(f[4].isEmpty() ? null : Integer.valueOf(f[4]));
            list.add(i);
        }
        get(er.saveSchedule(doctor, List.of(new DoctorScheduleDay(null, date, date.atStartOfDay(), list, "101"))));
    }

    static Slot slot(long doctor, LocalDate date, int index) throws Exception {
        // Slots offered to the РЕГ source, taken by index in the server's order.
        return get(er.getSlotsByDoctor(doctor, date, "РЕГ")).get(index);
    }

    static long book(long doctor, LocalDate date, int index, long person) throws Exception {
        // Books the slot straight through the service for the person with that id and returns the
        // new appointment's id.
        return get(er.createAppointment(new Appointment(slot(doctor, date, index), new Person(person), "Иванова", new Staff(8))));
    }

    // ---- driving the Регистратура tab

    static StackPane open() throws Exception {
        // Ready once the doctor combo holds the two doctors of the reg user's department and
        // nothing is loading.
        StackPane v = (StackPane) TestFx.openPlugin(TestFx.login("reg", "reg"), "Регистратура");
        waitFor(() -> combo(v, "Врач:").getItems().size() == 2 && idle(v));
        return v;
    }

    /** The waiting overlay is down. */
    static boolean idle(StackPane v) {
        // Child 1 is the waiting overlay and child 0 the content, which is disabled while loading;
        // both must be clear.
        return !v.getChildren().get(1).isVisible() && !v.getChildren().get(0).isDisabled();
    }

    @SuppressWarnings("unchecked")
    static ComboBox<Object> combo(Node v, String label) {
        // Each combo sits in a VBox directly under a Label with its caption, and the caption must
        // match exactly, colon included.
        return (ComboBox<Object>) find(v, VBox.class, b -> b.getChildren().get(0) instanceof Label
                && label.equals(((Label) b.getChildren().get(0)).getText())).getChildren().get(1);
    }

    /** Picks the item starting with the text from the opened list. */
    static void pick(StackPane v, String label, String item) throws Exception {
        run(() -> {
            ComboBox<Object> c = combo(v, label);
            // The list is opened and closed around setValue, as when a user picks from it.
            c.show();
            // The first item whose text starts with the given prefix; no such item fails with
            // NoSuchElementException.
            c.setValue(c.getItems().stream().filter(i -> i.toString().startsWith(item)).findFirst().get());
            c.hide();
        });
        waitFor(() -> idle(v));
    }

    /** A click on a day of the month view; waits for its slots (every test day has some). */
    static void pickDay(StackPane v, LocalDate date) throws Exception {
        run(() -> {
            // The month view without a today button is the day picker; replacing its selected
            // dates does what a click would.
            YearMonthView y = find(v, YearMonthView.class, x -> !x.isShowTodayButton());
            y.getSelectedDates().clear();
            y.getSelectedDates().add(date);
        });
        // Done when the calendar shows that date with at least one entry, so every day picked must
        // hold a slot.
        waitFor(() -> idle(v) && date.equals(cal(v).getDate()) && !entries(v).isEmpty());
    }

    static CalendarView cal(Node v) {
        return find(v, CalendarView.class, c -> true);
    }

    @SuppressWarnings("unchecked")
    static Stream<Entry<?>> shownEntries(StackPane v) {
        // Every entry of every calendar in every source; findEntries with an empty text is used to
        // collect them all.
        return cal(v).getCalendarSources().stream().flatMap(s -> s.getCalendars().stream()).flatMap(c -> ((List<Entry<?>>) c.findEntries("")).stream());
    }

    static String time(Entry<?> e) {
        return e.isFullDay() ? "-" : e.getStartTime().toString();
    }

    /** The day's entries as "HH:mm title" ("- title" untimed). */
    static List<String> entries(StackPane v) {
        // Sorted as text, so the untimed '- …' lines come first and '08:00' comes before '08:30'.
        return shownEntries(v).map(e -> time(e) + " " + e.getTitle()).sorted().collect(Collectors.toList());
    }

    static void select(StackPane v, String time) throws Exception {
        waitFor(() -> idle(v) && !entries(v).isEmpty());
        run(() -> {
            // The day page's selection is replaced by the first entry at that time.
            cal(v).getDayPage().getSelections().clear();
            cal(v).getDayPage().getSelections().add(shownEntries(v).filter(x -> time(x).equals(time)).findFirst().get());
        });
    }

    /** "Записать" from the entry's context menu. */
    static void book(StackPane v, String time) throws Exception {
        select(v, time);
        // The context-menu callback is called with null and its first item, Записать, is fired;
        // this is posted for later, since booking can open a window or a message.
        Platform.runLater(() -> cal(v).getEntryContextMenuCallback().call(null).getItems().get(0).fire());
    }

    /** A quick search by policy number. */
    static void patient(StackPane v, String policy, String name) throws Exception {
        PatientSearchView s = fx(() -> find(v, PatientSearchView.class, x -> true));
        run(() -> {
            // The first button of the search panel starts the quick search.
            find(s, TextField.class, t -> true).setText(policy);
            find(s, Button.class, b -> true).fire();
        });
        // Done when the chosen person's text starts with the expected name and loading is over.
        waitFor(() -> s.personProperty.get() != null && s.personProperty.get().toString().startsWith(name) && idle(v));
    }

    static Parent shown(String title) throws Exception {
        waitFor(() -> window(title) != null);
        return fx(() -> window(title).getScene().getRoot());
    }

    /** Clicks a caption of the panel, types into the form it opens and accepts. */
    static void edit(StackPane v, Node panel, String caption, String title, String text) throws Exception {
        Label l = fx(() -> find(panel, Label.class, x -> caption.equals(x.getText())));
        // Caption labels open their edit form on click; the click is posted for later because the
        // form is a window.
        Platform.runLater(() -> l.getOnMouseClicked().handle(null));
        Parent form = shown(title);
        run(() -> {
            // The form's first text input takes the value, and Принять saves it.
            find(form, TextInputControl.class, t -> true).setText(text);
            button(form, "Принять").fire();
        });
        waitFor(() -> idle(v));
    }

    /** The appointment panel of the slot at that time. */
    static AppointmentInfoView panel(StackPane v, String time) throws Exception {
        select(v, time);
        // The appointment panel is up once exactly one Отменить button shows.
        waitFor(() -> all(v, Button.class, b -> "Отменить".equals(b.getText())).size() == 1);
        return fx(() -> find(v, AppointmentInfoView.class, x -> true));
    }

    /** Отменить, confirmed, with a reason. */
    static void cancel(AppointmentInfoView info) throws Exception {
        Platform.runLater(() -> button(info, "Отменить").fire());
        // A confirmation starting with this text comes first and is answered OK; only then does
        // the reason form open.
        assertTrue(answer(ButtonType.OK).startsWith("Отмена записи. Пациент: "));
        waitFor(() -> reasonForm() != null);
        run(() -> {
            find(reasonForm(), ComboBox.class, c -> true).setValue("По инициативе пациента");
            button(reasonForm(), "Принять").fire();
        });
    }

    static Parent reasonForm() {
        // Found by the type of its scene root, or null while it is not shown.
        return Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(AppointmentDeleteReason.class::isInstance).findFirst().orElse(null);
    }

    /** The slot the server keeps with an appointment. */
    static JsonObject storedSlot(long id) {
        // The server store's own object, so changing it changes what the server sees later, as the
        // cancel test does with the date.
        return TestFx.server.store().get("appointments", id).getAsJsonObject("slot");
    }

    static List<Path> printed() throws Exception {
        // The directory is created if needed, so the first listing does not fail.
        try (Stream<Path> s = Files.list(Files.createDirectories(PRINTED))) {
            return s.collect(Collectors.toList());
        }
    }

    /** text() of the next PDF the printer writes (which draws text as outlines: none). */
    static String nextPrinted(List<Path> before) throws Exception {
        // Polls for up to about 20 seconds, 100 rounds of 200 ms.
        for (int i = 0; i < 100; i++, Thread.sleep(200)) {
            for (Path p : printed()) {
                try {
                    // Only files not yet in before are read; a file still being written can fail
                    // to load and is tried again next round.
                    String t = before.contains(p) ? null : text(Files.readAllBytes(p));
                    // Adding the path to before marks it as read, so a later call with the same
                    // list returns only a newer PDF.
                    if (t != null && before.add(p)) return t.trim();
                } catch (java.io.IOException stillWritten) {
                    // read again
                }
            }
        }
        throw new AssertionError("nothing printed");
    }

    /** "pages WxH text", blanks collapsed. */
    static String text(byte[] pdf) throws Exception {
        try (PDDocument d = PDDocument.load(pdf)) {
            // Page count, the first page's size in points rounded, then the text with each run of
            // whitespace made one space. A5 is 419.5 by 595.3 points, giving '1 420x595'.
            return d.getNumberOfPages() + " " + Math.round(d.getPage(0).getMediaBox().getWidth()) + "x" + Math.round(d.getPage(0).getMediaBox().getHeight())
                    + " " + new PDFTextStripper().getText(d).replaceAll("\\s+", " ");
        }
    }

    @Test
    void departmentSpecialityDoctorAndDayShowTheSlots() throws Exception {
        // Doctor 3 gets both today and D; today's slots, 08:00 and 08:30 from the 30-minute step,
        // show first once the doctor is chosen.
        day(3, LocalDate.now(), "ПП РЕГ 08:00 09:00 30");
        // A 20-minute step over 10:00–10:40 gives slots at 10:00 and 10:20, and the interval
        // without times becomes one untimed entry.
        day(3, D, "ВП РЕГ 10:00 10:40 20", "ВНЕ РЕГ - - -");
        StackPane v = open();
        pick(v, "Подразделение:", "Поликлиническое отделение № 2");
        assertEquals("[Неврология, Терапия]", fx(() -> combo(v, "Специальность:").getItems().toString()));
        // Both of the department's doctors are listed before a speciality narrows them.
        assertEquals(2, (int) fx(() -> combo(v, "Врач:").getItems().size()));
        pick(v, "Специальность:", "Неврология");
        assertEquals("[Кузнецова Елена Павловна (врач-невролог, Неврологическое отделение)]", fx(() -> combo(v, "Врач:").getItems().toString()));
        pick(v, "Врач:", "Кузнецова");
        assertEquals(List.of("08:00 Первичный приём", "08:30 Первичный приём"), fx(() -> entries(v)));
        pickDay(v, D);
        assertEquals(List.of("- Вне расписания", "10:00 Повторный приём", "10:20 Повторный приём"), fx(() -> entries(v)));
    }

    @Test
    void bookingNeedsAPatientAFreeRegistrySlotAndAnAddressForHomeVisits() throws Exception {
        LocalDate day = D.plusDays(1);
        // Registry slots at 09:00 and 09:30, a portal-only slot at 11:00, and a home visit from
        // 14:00 with no step.
        day(2, day, "ПП РЕГ 09:00 10:00 30", "ПП ЕПГУ 11:00 11:30 30", "ДОМ РЕГ 14:00 15:00 -");
        // A past day with a registry slot, for the rule on past slots.
        day(2, YESTERDAY, "ПП РЕГ 09:00 09:30 30");
        StackPane v = open();
        pick(v, "Врач:", "Смирнов");
        pickDay(v, day);
        // With no patient chosen, booking only marks the search field red and stores no
        // appointment for that day.
        book(v, "09:00");
        waitFor(() -> find(find(v, PatientSearchView.class, x -> true), TextField.class, t -> true).getStyle().contains("red"));
        assertTrue(TestFx.server.store().find("appointments", a -> a.getAsJsonObject("slot").get("date").getAsString().equals(day.toString())).isEmpty());

        patient(v, "7751230000000022", "Петрова");
        book(v, "14:00");
        // A home visit asks for the call address, filled in from the patient's own address.
        Parent address = shown("Адрес вызова");
        assertEquals("г. Москва, Ленинский пр-т, д. 30, кв. 12", fx(() -> find(address, TextInputControl.class, t -> true).getText()));
        run(() -> button(address, "Принять").fire());
        waitFor(() -> entries(v).contains("14:00 Петрова Мария Ивановна"));
        book(v, "09:00");
        // The same patient with the same doctor again is refused.
        assertEquals("Пациент уже записан к этому врачу", answer(ButtonType.OK));
        book(v, "11:00");
        // The 11:00 slot is open to the portal source only.
        assertEquals("Для данного слота недоступна запись из регистратуры", answer(ButtonType.OK));

        patient(v, "7751230000000011", "Иванов");
        book(v, "09:00");
        waitFor(() -> entries(v).contains("09:00 Иванов Иван Петрович"));
        book(v, "09:00");
        // A second booking on the now taken 09:00 slot.
        assertEquals("Интервал занят", answer(ButtonType.OK));
        pickDay(v, YESTERDAY);
        book(v, "09:00");
        // The same slot on a past day is refused.
        assertEquals("Запись на прошедший слот запрещена", answer(ButtonType.OK));
        waitFor(() -> idle(v));
    }

    @Test
    void appointmentPanelStoresItsFieldsAndCancelsButNotPastOnes() throws Exception {
        LocalDate day = D.plusDays(2);
        // In the server's slot order the home visit comes first here: index 0 is the one shown at
        // 14:00 and index 1 the one at 09:00.
        day(2, day, "ДОМ РЕГ 14:00 15:00 -", "ПП РЕГ 09:00 09:30 30");
        long first = book(2, day, 0, 3);
        StackPane v = open();
        pick(v, "Врач:", "Смирнов");
        pickDay(v, day);
        AppointmentInfoView info = panel(v, "14:00");
        // Each caption opens a form with that title; all the texts are read back after the day is
        // reloaded.
        edit(v, info, "Комментарий: ", "Комментарий", "позвонить заранее");
        edit(v, info, "Адрес вызова:", "Адрес вызова", "ул. Садовая, д. 5, кв. 1");
        edit(v, info, "Телефон:", "Телефон", "+7(900)111-22-33");
        edit(v, info, "Адрес:", "Адрес", "г. Москва, ул. Садовая, д. 5, кв. 1");
        edit(v, info, "Место работы: ", "Место работы", "АО \"Заря\"");
        edit(v, info, "Мед. карта:", "Медицинская карта", "3-2028/15");
        // Picking the day again reloads its slots from the server, so the panel shows what was
        // stored.
        pickDay(v, day);
        AppointmentInfoView again = panel(v, "14:00");
        assertEquals("Сидоров Алексей Николаевич", again.getText());
        List<String> shown = fx(() -> all(again.getContent(), Label.class, l -> true).stream().map(Label::getText).collect(Collectors.toList()));
        assertTrue(shown.containsAll(List.of("Регистратура", "позвонить заранее", "ул. Садовая, д. 5, кв. 1",
                "+7(900)111-22-33", "г. Москва, ул. Садовая, д. 5, кв. 1", "АО \"Заря\"", "3-2028/15")), shown.toString());

        cancel(panel(v, "14:00"));
        // After cancelling, the home-visit slot is free again and shows its type.
        waitFor(() -> idle(v) && entries(v).contains("14:00 Вызов на дом"));
        assertEquals("По инициативе пациента", TestFx.server.store().get("appointments", first).get("reason").getAsString());

        long id = book(2, day, 1, 3);
        storedSlot(id).addProperty("date", YESTERDAY.toString()); // the server sees it past
        pickDay(v, day);
        cancel(panel(v, "09:00"));
        // The server refuses, and the booking stays on the calendar.
        assertEquals("Отмена прошедших записей запрещена", answer(ButtonType.OK));
        waitFor(() -> idle(v));
        assertTrue(fx(() -> entries(v)).contains("09:00 Сидоров Алексей Николаевич"));
    }

    @Test
    void phoneAndAddressFormsOpenForAPatientWithoutPersonalInfo() throws Exception {
        LocalDate day = D.plusDays(7);
        day(2, day, "ПП РЕГ 09:00 09:30 30");
        // A person stored directly with no personInfo, to check that the forms still open for him.
        long id = TestFx.server.store().add("persons", new Gson().fromJson("{lastName: 'Орлов', firstName: 'Пётр', middleName: 'Ильич', birthdate: '1990-01-01', enp: '7751230000000099'}", JsonObject.class));
        book(2, day, 0, id);
        StackPane v = open();
        pick(v, "Врач:", "Смирнов");
        pickDay(v, day); // the slot's appointment holds the person as yet without personal info
        patient(v, "7751230000000099", "Орлов");
        Node patientPanel = fx(() -> find(v, PatientInfoView.class, x -> true));
        edit(v, patientPanel, "Телефон:", "Телефон", "+7(900)222-33-44");
        AppointmentInfoView info = panel(v, "09:00");
        edit(v, info, "Телефон:", "Телефон", "+7(900)444-55-66");
        edit(v, info, "Адрес:", "Адрес", "г. Москва, ул. Арбат, д. 1");
        // Each panel holds its own values once: the patient's phone in the patient panel, the
        // appointment's phone and address in the appointment panel.
        assertTrue(fx(() -> all(patientPanel, Label.class, l -> "+7(900)222-33-44".equals(l.getText())).size() == 1
                && all(info, Label.class, l -> List.of("+7(900)444-55-66", "г. Москва, ул. Арбат, д. 1").contains(l.getText())).size() == 2));
    }

    @Test
    void aMedicalFileReplyIsShownOnlyForThePatientItWasAskedFor() throws Exception {
        StackPane v = open();
        PatientSearchView s = fx(() -> find(v, PatientSearchView.class, x -> true));
        patient(v, "7751230000000011", "Иванов"); // medical file 1-2015/457
        Person first = s.personProperty.get();
        patient(v, "7751230000000022", "Петрова"); // none
        Person second = s.personProperty.get();
        // Row 3, column 1 of the patient panel's grid holds the medical file value.
        Label file = fx(() -> find(find(v, PatientInfoView.class, x -> true), Label.class, l -> GridPane.getRowIndex(l) == 3 && GridPane.getColumnIndex(l) == 1));
        List<String> shown = new ArrayList<>();
        run(() -> {
            // Records every text the label takes from this point on.
            file.textProperty().addListener((o, was, now) -> shown.add(now));
            // Both are set in one FX run, so the second person is chosen before the first one's
            // medical-file request can be answered.
            s.personProperty.set(first);
            s.personProperty.set(second); // before the first one's reply has come
        });
        waitFor(() -> idle(v));
        Thread.sleep(500); // the other reply
        // The label never changed, and the second person got no medical file from the first one's
        // reply.
        assertEquals("[] null", fx(() -> shown + " " + second.getMedicalFile()));
    }

    @Test
    void historyListsThePersonsAppointments() throws Exception {
        LocalDate day = D.plusDays(3);
        // The same person is booked with two doctors on the same day, one of them on an untimed
        // slot.
        day(2, day, "ПП РЕГ 09:00 09:30 30");
        day(1, day, "ВНЕ РЕГ - - -");
        book(2, day, 0, 4);
        book(1, day, 0, 4);
        StackPane v = open();
        patient(v, "5051230000000033", "Иванова Анна");
        Label l = fx(() -> find(v, Label.class, x -> "История записи".equals(x.getText())));
        Platform.runLater(() -> l.getOnMouseClicked().handle(null));
        TableView<?> t = find(shown("История записи"), TableView.class, x -> true);
        waitFor(() -> t.getItems().size() == 2);
        assertEquals(List.of(day + " 09:00 Первичный приём Смирнов Олег Викторович (врач-хирург, Хирургическое отделение)",
                day + "  Вне расписания Петрова Анна Сергеевна (врач-терапевт участковый, Терапевтическое отделение)"),
                fx(() -> List.of(0, 1).stream().map(r -> t.getColumns().subList(1, 5).stream().map(c -> String.valueOf(c.getCellData(r)))
                        .collect(Collectors.joining(" "))).collect(Collectors.toList())));
        run(() -> button(window("История записи").getScene().getRoot(), "Закрыть").fire());
    }

    @Test
    void talonAndTicketArePrinted() throws Exception {
        // Skipped when there is no default print service.
        Assumptions.assumeTrue(PrintServiceLookup.lookupDefaultPrintService() != null, "no default printer (CUPS)");
        LocalDate day = D.plusDays(4);
        day(1, day, "ПП РЕГ 09:00 09:30 30");
        book(1, day, 0, 1);
        StackPane v = open();
        pick(v, "Врач:", "Петрова");
        pickDay(v, day);
        AppointmentInfoView info = panel(v, "09:00");
        List<Path> before = printed();
        run(() -> button(info, "Талон").fire());
        assertEquals("1 420x595", nextPrinted(before)); // one A5 sheet (the landscape talon turned on it)
        // before now holds the talon's file, so the next call waits for the receipt's PDF.
        run(() -> button(info, "Чек").fire());
        assertTrue(nextPrinted(before).startsWith("1 "));
    }

    @Test
    void dayListIsSavedAsPdf() throws Exception {
        // Skipped when xdotool is absent.
        Assumptions.assumeTrue(new File("/usr/bin/xdotool").exists(), "xdotool drives the system save dialog");
        LocalDate day = D.plusDays(5);
        day(1, day, "ПП РЕГ 09:00 10:00 30", "ВНЕ РЕГ - - -");
        // Of the 09:00–10:00 day, index 1 is the 09:30 slot and index 2 the untimed one.
        book(1, day, 1, 2);
        book(1, day, 2, 3);
        StackPane v = open();
        pick(v, "Врач:", "Петрова");
        pickDay(v, day);
        Path out = Files.createTempDirectory("daylist").resolve("list.pdf");
        Platform.runLater(() -> button(v, "Список записанных").fire());
        // The path is typed into the system save dialog, which is done once the file exists.
        TestFx.fileDialog("Сохранить файл", out.toString(), () -> Files.exists(out));
        String text = null;
        // Up to 50 rounds of 200 ms, since the file may still be being written when first read.
        for (int i = 0; text == null && i < 50; i++, Thread.sleep(200)) {
            try {
                text = text(Files.readAllBytes(out));
            } catch (java.io.IOException stillWritten) {
                // read again
            }
        }
        // One A4 page, 595 by 842 points, with the day and doctor followed by the 09:30 slot as
        // '09:30 - 09:59:59' and its patient, then the untimed slot's patient.
        assertTrue(text != null && text.matches("1 595x842 " + day + " Петрова Анна Сергеевна .* 09:30 - 09:59:59 Петрова Мария Ивановна .* Сидоров Алексей Николаевич .*"), text);
    }

    // ---- the rules the jobs rest on

    @Test
    void slotTextsFollowTimesSourcesAndAppointments() throws Exception {
        LocalDate day = D.plusDays(6);
        // A slot open to both sources plus an untimed one, for the slot text getters.
        day(6, day, "ПП РЕГ,ЕПГУ 09:00 09:30 30", "ВНЕ РЕГ - - -");
        Slot empty = slot(6, day, 0);
        // An empty slot gives its type, 'Пустой слот', the type with its time range, and that
        // range with the sources on a second line.
        assertEquals(List.of("Первичный приём", "Пустой слот", "Первичный приём (09:00-09:30)", "Первичный приём (09:00-09:30)\nРегистратура, Портал госуслуг"),
                List.of(empty.getAppointmentsText(), empty.getAppointmentsDetailedText(), empty.getSlotInfo(), empty.getSlotDetailedInfo()));
        // Two persons booked on the same untimed slot, index 1.
        book(6, day, 1, 1);
        book(6, day, 1, 2);
        Slot two = slot(6, day, 1);
        // The short text joins names with ', ' and the detailed one with a newline and a space;
        // the untimed slot's info ends in a space.
        assertEquals(List.of("Иванов Иван Петрович, Петрова Мария Ивановна", "Иванов Иван Петрович\n Петрова Мария Ивановна", "Вне расписания ", "Регистратура"),
                List.of(two.getAppointmentsText(), two.getAppointmentsDetailedText(), two.getSlotInfo(), two.getRecordSourceInfo()));
    }
}
