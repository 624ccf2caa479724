/*
 * Drives the schedule-maintenance plugin through its view and its form window against the stub
 * server, for doctor 4 on dates 300 days ahead. The stage, view and service are set up once for
 * the class, and the tests depend on name order: a_ saves days D and D+1, b_ and d_ read them, c_
 * checks that nothing else was stored, and e_ deletes D+1. Helpers find controls by the label
 * before them, change doctor and period one step at a time while waiting for the view to be
 * enabled again, and fill the form's date and interval rows from compact strings. Some assertions
 * ask ErService directly what was stored.
 */
package su.veltatec.mis.plugins.desk.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static su.veltatec.mis.TestFx.all;
import static su.veltatec.mis.TestFx.answer;
import static su.veltatec.mis.TestFx.button;
import static su.veltatec.mis.TestFx.find;
import static su.veltatec.mis.TestFx.fx;
import static su.veltatec.mis.TestFx.run;
import static su.veltatec.mis.TestFx.waitFor;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import su.veltatec.mis.TestFx;
import su.veltatec.mis.client.App;
import su.veltatec.mis.plugins.desk.booking.service.ErService;
import su.veltatec.mis.plugins.desk.booking.service.dto.DoctorScheduleInfo;
import su.veltatec.mis.plugins.desk.booking.service.dto.Staff;

@TestMethodOrder(MethodOrderer.MethodName.class)
class ScheduleTest {
    static final long DOC = 4; // Волков, department 2; the days of the week from D on are this class's own
    /**
     * Fixed relative to today, so D to D+6 are future days on every run; c_ expects only D and D+1
     * to be scheduled in that week.
     */
    static final LocalDate D = LocalDate.now().plusDays(300);
    // Tests run in name order: a (job S2) saves the days D and D+1 that the later jobs use.
    static ErService er;
    static Stage main;
    static ScheduleView view;

    @BeforeAll
    static void open() throws Exception {
        main = TestFx.login("admin", "admin");
        new App().init(); // as App.launch does: the dialogs' owner comes from App.getApp()
        er = new ErService();
        view = (ScheduleView) TestFx.openPlugin(main, "Ведение расписания");
        // Later helpers pick doctor 4 from this list, so the setup waits until it is filled.
        waitFor(() -> !((ComboBox<?>) next(view, "Врач:")).getItems().isEmpty());
    }

    /** The control after the label in its pane or tool bar. */
    @SuppressWarnings("unchecked")
    static <T> T next(Node root, String label) {
        // Returns the node right after the first Labeled whose text is exactly the label, e.g.
        // "Период:" gives the start DatePicker and "-" the end one; a label that is last in its
        // container is never matched.
        for (Node n : all(root, Node.class, x -> x instanceof Pane || x instanceof ToolBar)) {
            List<Node> l = n instanceof ToolBar ? ((ToolBar) n).getItems() : ((Pane) n).getChildren();
            for (int i = 0; i + 1 < l.size(); i++)
                if (l.get(i) instanceof Labeled && label.equals(((Labeled) l.get(i)).getText())) return (T) l.get(i + 1);
        }
        throw new AssertionError(label);
    }

    static void pickDoctor(Node root) {
        ComboBox<Staff> c = next(root, "Врач:");
        // get() throws if doctor 4 is not in the current list, for example after the department
        // filter has removed it.
        c.setValue(c.getItems().stream().filter(s -> s.getId() == DOC).findFirst().get());
    }

    static TableView<DoctorScheduleInfo> table() {
        return find(view, TableView.class, t -> true);
    }

    static boolean idle() {
        // The view counts as idle when its first child is enabled.
        return !view.getChildren().get(0).isDisabled();
    }

    static ScheduleInfoView form() {
        // Looks through all open windows for a ScheduleInfoView root; null means the form is
        // closed, which a_ waits for after saving.
        return Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(ScheduleInfoView.class::isInstance)
                .map(ScheduleInfoView.class::cast).findFirst().orElse(null);
    }

    /** Doctor 4 and the period, one change (and reply) at a time; the table's rows once it has that many. */
    static List<String> show(LocalDate from, LocalDate to, int rows) throws Exception {
        // Each change waits for the view to be idle before the next, so no change is applied while
        // a reply is pending.
        for (Runnable step : List.<Runnable>of(() -> pickDoctor(view), () -> ((DatePicker) next(view, "Период:")).setValue(from),
                () -> ((DatePicker) next(view, "-")).setValue(to))) {
            run(step);
            waitFor(ScheduleTest::idle);
        }
        // Waits for exactly the given count; e.g. a_ expects 6 rows, three intervals on each of
        // two days.
        waitFor(() -> table().getItems().size() == rows);
        return fx(() -> table().getItems().stream().map(i -> i.getDate() + " " + i.getBeginTime() + " " + i.getScheduleType() + " "
                + i.getInterval() + " " + i.getRecordSource() + " " + i.getRoom()).collect(Collectors.toList()));
    }

    static ScheduleInfoView openForm(String buttonText) throws Exception {
        // Fired later so the test thread is free to poll; the form is ready when it exists and its
        // first child is enabled.
        Platform.runLater(() -> button(view, buttonText).fire());
        waitFor(() -> form() != null && !form().getChildren().get(0).isDisabled());
        return fx(ScheduleTest::form);
    }

    /** Closes the form's window; the view then reloads its table. */
    static void close(ScheduleInfoView f) throws Exception {
        // Hiding the window is what makes the view reload its table.
        run(() -> f.getScene().getWindow().hide());
        // Lets work queued by the hide run before idle() is checked, so the wait does not pass
        // before the reload starts.
        run(() -> { });
        waitFor(ScheduleTest::idle);
    }

    /** Item i of the tool bar that holds the text; fired later when it may open a message. */
    static void tool(Node root, String text, int i, boolean later) throws Exception {
        // In fill, index 1 of the save bar follows marking every row deleted, and index 0 is fired
        // once per interval string so the rows to fill exist; tests save with index 2.
        Runnable fire = () -> ((Button) find(root, ToolBar.class, t -> t.getItems().stream()
                .anyMatch(x -> x instanceof Labeled && text.equals(((Labeled) x).getText()))).getItems().get(i)).fire();
        // A handler that shows a message and waits on it would keep run from returning, so those
        // steps are queued and the test answers the message with answer().
        if (later) Platform.runLater(fire); else run(fire);
    }

    /** Drops the interval rows, then fills dates, intervals "TYPE begin end minutes SOURCES" ("-" none), activation, room 101. */
    static void fill(ScheduleInfoView f, List<LocalDate> dates, LocalDate activate, String... intervals) throws Exception {
        // Marks every existing interval row deleted before the tool-bar step that follows.
        run(() -> all(f, ScheduleIntervalControl.class, c -> true).forEach(c -> c.isMarkDeleted.setValue(true)));
        tool(f, "Сохранить", 1, false);
        // Starts at 1 because the form already has one date row.
        for (int k = 1; k < dates.size(); k++) tool(f, "Даты", 1, false);
        for (String s : intervals) tool(f, "Сохранить", 0, false);
        run(() -> {
            // Without skins, setting a combo's value would not fire its action as on screen.
            f.applyCss(); // skins for the new rows, so their combos fire actions as on screen
            List<DateControl> days = all(f, DateControl.class, c -> true);
            for (int k = 0; k < dates.size(); k++) find(days.get(k), DatePicker.class, p -> true).setValue(dates.get(k));
            List<ScheduleIntervalControl> rows = all(f, ScheduleIntervalControl.class, c -> true);
            for (int k = 0; k < intervals.length; k++) {
                // p[0] type code, p[1] begin, p[2] end, p[3] minutes, p[4] source codes; "-"
                // leaves a field untouched, e.g. "ДОМ 14:00 16:00 - РЕГ" types no interval.
                String[] p = intervals[k].split(" ");
                ScheduleIntervalControl c = rows.get(k);
                if (!p[1].equals("-")) c.beginTimeTextField.setText(p[1]);
                if (!p[2].equals("-")) c.endTimeTextField.setText(p[2]);
                c.typeCombo.setValue(c.typeCombo.getItems().stream().filter(t -> t.getCode().equals(p[0])).findFirst().get());
                if (!p[3].equals("-")) c.intervalTextField.setText(p[3]);
                // Sources are matched by substring, so "РЕГ,ВРАЧ" checks two sources.
                c.recordSourceCombo.getItems().stream().filter(r -> p[4].contains(r.getCode())).forEach(r -> c.recordSourceCombo.getCheckModel().check(r));
            }
            ((DatePicker) next(f, "Дата активации:")).setValue(activate);
            ((TextField) next(f, "Кабинет:")).setText("101");
        });
    }

    static boolean red(Node n) {
        // A field marked invalid carries "red" in its inline style.
        return n.getStyle().contains("red");
    }

    @Test
    void a_addSavesDaysAndTableShowsThem() throws Exception { // S2
        LocalDate day = D;
        // An empty table first shows both days are free before the form adds them.
        show(day, day.plusDays(1), 0);
        ScheduleInfoView f = openForm("Добавить");
        // Two days with three intervals each: a timed primary visit with two sources, a home call
        // with no interval typed, and an out-of-schedule row without times.
        fill(f, List.of(day, day.plusDays(1)), D, "ПП 09:00 10:00 15 РЕГ,ВРАЧ", "ДОМ 14:00 16:00 - РЕГ", "ВНЕ - - - РЕГ");
        tool(f, "Сохранить", 2, true);
        waitFor(() -> form() == null);
        List<String> rows = show(day, day.plusDays(1), 6);
        // ВНЕ sorts first with null time and interval; the home call's interval is its whole
        // 14:00–16:00 period, 120 minutes.
        assertEquals(List.of(day + " null Вне расписания null Регистратура 101", day + " 09:00 Первичный приём 15 Регистратура, Запись врачом 101",
                day + " 14:00 Вызов на дом 120 Регистратура 101"), rows.subList(0, 3));
        // Six rows share two distinct day ids, one per saved day.
        assertEquals(2, (long) fx(() -> table().getItems().stream().map(DoctorScheduleInfo::getDayId).distinct().count()));
    }

    @Test
    void b_listsNarrowsAndFillsTable() throws Exception { // S1
        ComboBox<Object> dept = fx(() -> next(view, "Подразделение:"));
        ComboBox<Staff> doctors = fx(() -> next(view, "Врач:"));
        // Two departments and four doctors before filtering; picking the second department leaves
        // doctors 3 and 4.
        assertEquals(List.of(2, 4), fx(() -> List.of(dept.getItems().size(), doctors.getItems().size())));
        run(() -> dept.setValue(dept.getItems().get(1)));
        waitFor(() -> doctors.getItems().size() == 2);
        assertEquals(List.of(3L, 4L), fx(() -> doctors.getItems().stream().map(Staff::getId).collect(Collectors.toList())));
        // Doctor 4 is still in the narrowed list, so show can pick him and finds D+1's three rows.
        assertEquals(3, show(D.plusDays(1), D.plusDays(1), 3).size());
    }

    @Test
    void c_formChecksShowMessagesAndStoreNothing() throws Exception { // S2's checks
        LocalDate day = D.plusDays(2);
        ScheduleInfoView f = openForm("Добавить");
        // Row by row: begin after end; a 25-minute period shorter than its 30-minute interval; a
        // zero interval; no sources; a home call of 11:00–12:30; a valid out-of-schedule row.
        fill(f, List.of(day), D, "ПП 10:00 09:00 15 РЕГ", "ПП 09:00 09:25 30 РЕГ", "ПП 09:00 10:00 0 РЕГ",
                "ПП 09:00 10:00 15 -", "ДОМ 11:00 12:30 - РЕГ", "ВНЕ - - - РЕГ");
        tool(f, "Сохранить", 2, false);
        // red fields per row: b(egin) e(nd) i(nterval) s(ources); ДОМ takes the whole period as its interval
        assertEquals(List.of("bei", "bei", "i", "s", "90", ""), fx(() -> all(f, ScheduleIntervalControl.class, c -> true).stream()
                .map(c -> (red(c.beginTimeTextField) ? "b" : "") + (red(c.endTimeTextField) ? "e" : "") + (red(c.intervalTextField) ? "i" : "")
                        + (red(c.recordSourceCombo) ? "s" : "") + (c.typeCombo.getValue().getCode().equals("ДОМ") ? c.intervalTextField.getText() : ""))
                .collect(Collectors.toList())));
        // the ВНЕ row switched to ДОМ takes times again, and a two-hour visit keeps its 120 minutes
        assertEquals("true true 120", fx(() -> {
            // Switching the last row from ВНЕ to ДОМ makes the times editable again, and
            // 13:00–15:00 yields 120.
            ScheduleIntervalControl c = all(f, ScheduleIntervalControl.class, x -> true).get(5);
            c.typeCombo.setValue(c.typeCombo.getItems().stream().filter(t -> t.getCode().equals("ДОМ")).findFirst().get());
            String editable = c.beginTimeTextField.isEditable() + " " + c.endTimeTextField.isEditable();
            c.beginTimeTextField.setText("13:00");
            c.endTimeTextField.setText("15:00");
            return editable + " " + c.intervalTextField.getText();
        }));
        // 09:00–10:00 and 09:30–11:00 overlap.
        fill(f, List.of(day), D, "ПП 09:00 10:00 15 РЕГ", "ВП 09:30 11:00 30 РЕГ");
        tool(f, "Сохранить", 2, true);
        assertEquals("Присутствуют пересекающиеся интервалы. Сохранение невозможно.", answer(ButtonType.OK));
        fill(f, List.of(day), D, "ВНЕ - - - РЕГ", "ВНЕ - - - РЕГ");
        tool(f, "Сохранить", 2, true);
        assertEquals("Для записи вне рабочего времени можно создать только один интервал.", answer(ButtonType.OK));
        // D was saved by a_, so its date picker must turn red.
        fill(f, List.of(D), D, "ПП 09:00 10:00 15 РЕГ"); // a date already scheduled
        tool(f, "Сохранить", 2, false);
        assertEquals(true, fx(() -> red(find(find(f, DateControl.class, c -> true), DatePicker.class, p -> true))));
        fill(f, List.of(day), day.plusDays(1), "ПП 09:00 10:00 15 РЕГ"); // activation after the date
        tool(f, "Сохранить", 2, false);
        assertEquals(true, fx(() -> red(next(f, "Дата активации:")) && form() != null));
        fill(f, List.of(day), null, "ПП 09:00 10:00 15 РЕГ"); // no activation date
        tool(f, "Сохранить", 2, false);
        assertEquals(true, fx(() -> red(next(f, "Дата активации:")) && form() != null));
        close(f);
        // Only a_'s two days lie in D..D+6, so none of the rejected saves stored D+2.
        assertEquals(List.of(D, D.plusDays(1)), er.getScheduleDaysByDoctor(DOC).toCompletableFuture().get().stream()
                .filter(x -> !x.isBefore(D) && x.isBefore(D.plusDays(7))).collect(Collectors.toList()));
    }

    @Test
    void d_viewShowsDayWithTypesAndCheckedSources() throws Exception { // S3
        LocalDate day = D;
        show(day, day, 3);
        // Row 1 is the 09:00 visit, after the ВНЕ row; the form still shows all three intervals of
        // that day.
        run(() -> table().getSelectionModel().select(1));
        ScheduleInfoView f = openForm("Просмотр");
        waitFor(() -> all(f, ScheduleIntervalControl.class, c -> true).size() == 3);
        assertEquals(List.of("Первичный приём 09:00 10:00 15 [Регистратура, Запись врачом]", "Вызов на дом 14:00 16:00 120 [Регистратура]",
                "Вне расписания null null null [Регистратура]", day + " 101"), fx(() -> {
            List<String> l = all(f, ScheduleIntervalControl.class, c -> true).stream().map(c -> c.typeCombo.getValue() + " "
                    + c.beginTimeTextField.getText() + " " + c.endTimeTextField.getText() + " " + c.intervalTextField.getText() + " "
                    + c.recordSourceCombo.getCheckModel().getCheckedItems()).collect(Collectors.toList());
            l.add(((DatePicker) next(f, "Дата: ")).getValue() + " " + ((TextField) next(f, "Кабинет:")).getText());
            return l;
        }));
        close(f);
        // a day loaded after the dictionary's reply frees the form too
        ScheduleInfoView g = fx(() -> new ScheduleInfoView("edit", new Stage()));
        run(() -> { g.staffId = DOC; g.getScheduleDict(); });
        waitFor(() -> !g.getChildren().get(0).isDisabled());
        run(() -> g.getOneDayData(DOC, day));
        waitFor(() -> day.equals(((DatePicker) next(g, "Дата: ")).getValue()));
        // The form is still enabled after the day's data arrives.
        assertFalse(fx(() -> g.getChildren().get(0).isDisabled()));
    }

    @Test
    void e_deleteAfterConfirmation() throws Exception { // S4
        LocalDate day = D.plusDays(1);
        show(day, day, 3);
        run(() -> table().getSelectionModel().select(0));
        // Fired later because delete first asks for confirmation, answered with OK below.
        Platform.runLater(() -> button(view, "Удалить").fire());
        assertEquals(true, answer(ButtonType.OK).endsWith("на день " + day + ". Данная операция необратима. Продолжить?"));
        // The table for D+1 is empty after the delete, and the service no longer lists that day.
        show(day, day, 0);
        assertFalse(er.getScheduleDaysByDoctor(DOC).toCompletableFuture().get().contains(day));
    }
}
