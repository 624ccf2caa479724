/*
 * Tests the patient search and registration views used by the booking tab, against the test
 * server. persons creates two people with the same full name but different birth dates and
 * policies, and puts a third person into the central register store only. The tests then find them
 * by SNILS, policy, name, date or the advanced search, or create a new one. Private controls and
 * methods of the views are reached by reflection through get, set, call and look. Windows a view
 * opens are found by the class of their scene root, and most steps end in a waitFor on the state
 * the view reaches once its server call is answered.
 */
package su.veltatec.mis.plugins.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.veltatec.mis.TestFx.button;
import static su.veltatec.mis.TestFx.find;
import static su.veltatec.mis.TestFx.fx;
import static su.veltatec.mis.TestFx.run;
import static su.veltatec.mis.TestFx.waitFor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import su.veltatec.mis.TestFx;
import su.veltatec.mis.client.App;
import su.veltatec.mis.plugins.common.service.CommonService;
import su.veltatec.mis.plugins.common.service.dto.LocalDateAdapter;
import su.veltatec.mis.plugins.common.service.dto.Person;
import su.veltatec.mis.plugins.desk.booking.PatientInfoView;
import su.veltatec.mis.plugins.desk.booking.PhoneView;

class PatientTest {
    /**
     * Inline style a form puts on a faulty control; look returns it, so RED + RED means two
     * controls marked.
     */
    static final String RED = "-fx-text-fill: red; -fx-border-color: red";
    /**
     * Ids of the two persons created once for all tests.
     */
    static long olga90, olga85;
    PatientSearchView psv;
    PatientInfoView piv;

    /**
     * Waits up to 10 seconds for a service call; a timeout or a failed stage is thrown to the
     * test.
     */
    static <T> T get(CompletionStage<T> s) throws Exception {
        return s.toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    /**
     * Reads the single-quoted JSON into a Person, with LocalDate fields going through
     * LocalDateAdapter, then creates the person through the common service and returns the id it
     * answers.
     */
    static long create(String json) throws Exception {
        return get(new CommonService().createPerson(new GsonBuilder().registerTypeAdapter(LocalDate.class, new LocalDateAdapter()).create().fromJson(json, Person.class)));
    }

    @BeforeAll
    static void persons() throws Exception {
        TestFx.start();
        new App().init(); // as App.launch does: the dialogs are owned through App.getApp()
        String ol = "{lastName:'Пятницкая',firstName:'Ольга',middleName:'Ивановна',gender:'Женский',";
        olga90 = create(ol + "birthdate:'1990-01-02',snils:'870-111-222 33',enp:'7790000000008701',personInfo:{insuranceList:[{number:"
                + "'7790000000008701',smo:{shortName:'Ингосстрах-М'}}]}}");
        olga85 = create(ol + "birthdate:'1985-03-04',personInfo:{insuranceList:[{number:'870222333',smo:{shortName:'МАКС-М'}}]}}");
        // Put straight into the server's mpiPersons store rather than created through the service,
        // so only a search with the central register enabled finds this person.
        TestFx.server.store().all("mpiPersons").add(new JsonParser().parse("{lastName:'Пятницкий',firstName:'Глеб',birthdate:'1961-06-06',"
                + "snils:'870-999-888 77',personInfo:{}}").getAsJsonObject());
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a view's controls: (field name, text / value / index in a combo's list) pairs. */
    static void set(Object view, Object... pairs) throws Exception {
        run(() -> {
            for (int i = 0; i < pairs.length; i += 2) {
                // The arguments are read two at a time, name then value, so an odd count fails on
                // the last index.
                Object c = get(view, (String) pairs[i]), v = pairs[i + 1];
                if (c instanceof TextField) {
                    ((TextField) c).setText((String) v);
                } else {
                    // Any control that is not a TextField is taken as a ComboBoxBase (a combo or a
                    // date picker). An Integer value is used as an index into the combo's items,
                    // and any other value, null included, is set as it is.
                    ComboBoxBase<Object> b = get(view, (String) pairs[i]);
                    b.setValue(v instanceof Integer ? ((ComboBox<?>) b).getItems().get((Integer) v) : v);
                }
            }
        });
    }

    /**
     * Looks up a no-argument method declared on the object's own class, then invokes it on the FX
     * thread and returns its result.
     */
    static Object call(Object o, String name) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return fx(() -> m.invoke(o));
    }

    /** The style of a view's control, or the text of a label. */
    static String look(Object view, String name) throws Exception {
        Node n = get(view, name);
        return fx(() -> n instanceof Label ? ((Label) n).getText() : n.getStyle());
    }

    /**
     * First open window whose scene root is of that type, or null while none is shown.
     */
    static <T> T shown(Class<T> type) {
        return Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    void booking() throws Exception {
        // Logs in as the registry user, opens Регистратура and keeps that tab's search and patient
        // panels for the test.
        Node tab = TestFx.openPlugin(TestFx.login("reg", "reg"), "Регистратура");
        psv = fx(() -> find(tab, PatientSearchView.class, x -> true));
        piv = fx(() -> find(tab, PatientInfoView.class, x -> true));
    }

    TextField field() {
        return find(psv, TextField.class, x -> true);
    }

    void quick(String text) throws Exception {
        run(() -> field().setText(text));
        // Enter is posted and not waited for, because the search can open a window that the caller
        // then waits for itself.
        Platform.runLater(() -> field().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
    }

    /** Waits until that person is chosen and the panel filled and unlocked; returns the policy shown. */
    String loaded(long id) throws Exception {
        Label policy = get(piv, "insuranceNumber");
        // Done only when the chosen person has that id, the search field is enabled again and the
        // policy label has left its '-' placeholder.
        waitFor(() -> psv.personProperty.get() != null && psv.personProperty.get().getId() == id
                && !field().isDisabled() && !"-".equals(policy.getText()));
        return fx(policy::getText);
    }

    /** Waits for a window showing that view. */
    static <T> T opened(Class<T> type) throws Exception {
        // The window is polled until it appears, then looked up once more on the FX thread to
        // return it.
        waitFor(() -> shown(type) != null);
        return fx(() -> shown(type));
    }

    /** The advanced search, opened by its button (person icon). */
    AdvancedSearchView advanced() throws Exception {
        // The second button of the search panel is the advanced search one.
        Platform.runLater(() -> TestFx.all(psv, Button.class, b -> true).get(1).fire());
        return opened(AdvancedSearchView.class);
    }

    /** Sets the filters, presses Найти and answers the rows found. */
    static int rows(AdvancedSearchView asv, Object... filters) throws Exception {
        set(asv, filters);
        run(() -> button(asv, "Найти").fire());
        // The view's first child is disabled while a search runs, so it being enabled again marks
        // the answer.
        waitFor(() -> !asv.getChildren().get(0).isDisabled());
        return fx(() -> ((TableView<?>) get(asv, "resultTableView")).getItems().size());
    }

    @Test
    void quickSearchLoadsOneListsSeveralOrSaysNotFound() throws Exception {
        booking();
        // Eleven digits are read as a SNILS without separators and match olga90's '870-111-222
        // 33'.
        quick("87011122233");
        assertEquals("7790000000008701", loaded(olga90));
        // The name alone matches both persons, so the list window opens instead of one person
        // being loaded.
        quick("Пятницкая Ольга");
        AdvancedSearchView asv = opened(AdvancedSearchView.class);
        assertEquals(2, (int) fx(() -> ((TableView<?>) get(asv, "resultTableView")).getItems().size()));
        run(() -> button(asv, "Отмена").fire());
        // After cancelling, no person is chosen and the panel shows its '-' placeholder again.
        waitFor(() -> shown(AdvancedSearchView.class) == null && !field().isDisabled());
        assertNull(psv.personProperty.get());
        assertEquals("-", look(piv, "insuranceNumber"));
        // A nine-digit policy number finds olga85.
        quick("870222333");
        assertEquals("870222333", loaded(olga85));
        // Adding the birth date to the name narrows the match to one person.
        quick("Пятницкая Ольга Ивановна 02.01.1990");
        assertEquals("7790000000008701", loaded(olga90));
        quick("Пятницкаяя Ольга");
        // A misspelt surname matches no one; answer closes the message with OK and returns its
        // text.
        assertEquals("Пациент не найден", TestFx.answer(ButtonType.OK));
    }

    @Test
    void advancedSearchFiltersAcceptsAndTakesFromCentralRegister() throws Exception {
        booking();
        AdvancedSearchView asv = advanced();
        CheckBox mpi = get(asv, "mpiCheckBox");
        // A lower-case surname prefix matches, and the birth date tells the two persons apart.
        assertEquals(1, rows(asv, "lastNameTextField", "пятн", "birthDate", LocalDate.of(1990, 1, 2)));
        // Each call blanks the filters set before it, using "" for text fields and null for dates.
        assertEquals(1, rows(asv, "lastNameTextField", "", "birthDate", null, "snilsMaskField", "87011122233"));
        assertEquals(1, rows(asv, "snilsMaskField", "", "enpMaskField", "7790000000008701"));
        // With the central register off, the person stored only there is not found and Добавить is
        // offered.
        run(() -> mpi.setSelected(false));
        assertEquals(0, rows(asv, "enpMaskField", "", "lastNameTextField", "Пятницкий"));
        assertTrue(fx(() -> button(asv, "Добавить").isVisible()));
        run(() -> mpi.setSelected(true));
        // No filters are changed, so the surname stays; with the central register back on, one row
        // is found.
        assertEquals(1, rows(asv));
        run(() -> button(asv, "Принять").fire());
        waitFor(() -> psv.personProperty.get() != null && !field().isDisabled());
        // The person taken from the central register has an id once accepted, shown here as
        // 'true'.
        assertEquals("Пятницкий Глеб true", psv.personProperty.get().getName() + " " + (psv.personProperty.get().getId() != null));
    }

    @Test
    void registerNewPatientChoosesAndFindsHim() throws Exception {
        booking();
        AdvancedSearchView asv = advanced();
        // A surname nobody has gives zero rows, which is when Добавить can open the create form.
        assertEquals(0, rows(asv, "lastNameTextField", "Ростовцев"));
        Platform.runLater(() -> button(asv, "Добавить").fire());
        CreatePatientView cpv = opened(CreatePatientView.class);
        ComboBox<Object> docType = get(cpv, "docTypeCombo"), smo = get(cpv, "smoCombo");
        // The document types load after the form opens; the form is ready once one is chosen by
        // default.
        waitFor(() -> docType.getValue() != null);
        assertEquals("Паспорт гражданина РФ [Мужской, Женский]", fx(() -> docType.getValue() + " " + ((ComboBox<?>) get(cpv, "genderCombo")).getItems()));
        int before = TestFx.server.store().all("persons").size();
        run(() -> button(cpv, "Сохранить").fire());
        // Saving the empty form marks first name and gender red and stores no person.
        assertEquals(RED + RED, look(cpv, "firstNameTextField") + look(cpv, "genderCombo"));
        assertEquals(before, TestFx.server.store().all("persons").size());
        set(cpv, "regionCombo", 0);
        waitFor(() -> smo.getItems().size() == 3 && !smo.isDisabled());
        set(cpv, "firstNameTextField", "Игорь", "birthDate", LocalDate.of(1970, 7, 7), "genderCombo", "Мужской",
                "snilsMaskField", "87033344455", "phoneMaskField", "9161112233", "docSeriaTextField", "4510", "docNumberTextField", "123123",
                "docDate", LocalDate.of(2010, 10, 10), "smoCombo", 0, "insuranceTypeCombo", 0, "insuranceNumberTextField", "7790000000008703");
        run(() -> { // clicked again before the server answers
            button(cpv, "Сохранить").fire();
            button(cpv, "Сохранить").fire();
        });
        waitFor(() -> shown(CreatePatientView.class) == null && psv.personProperty.get() != null);
        // Exactly one person more, despite the double click.
        assertEquals(before + 1, TestFx.server.store().all("persons").size());
        long id = psv.personProperty.get().getId();
        assertEquals("7790000000008703", loaded(id));
        // The phone typed as ten digits comes back in the mask's format.
        assertEquals("+7(916)111-22-33", look(piv, "phone"));
        // The choice is cleared before searching again, so loaded waits for a new load and not the
        // current one.
        run(() -> psv.personProperty.set(null));
        quick("87033344455");
        loaded(id);
        assertEquals("Мужской 7790000000008703 4510", fx(() -> psv.personProperty.get().getGender() + " " + psv.personProperty.get().getEnp()
                + " " + psv.personProperty.get().getPersonInfo().getDocumentList().get(0).getSeria()));
    }

    @Test
    void phoneIsStoredAndShownAfterNewSearch() throws Exception {
        booking();
        // The ISO date form is read as well.
        quick("Пятницкая Ольга Ивановна 1990-01-02");
        loaded(olga90);
        Label phoneLink = fx(() -> find(piv, Label.class, l -> "Телефон:".equals(l.getText())));
        // The click handler is invoked directly with a null event, posted for later because it
        // opens a window.
        Platform.runLater(() -> phoneLink.getOnMouseClicked().handle(null));
        PhoneView phone = opened(PhoneView.class);
        run(() -> {
            find(phone, MaskField.class, x -> true).setText("+7(916)555-44-33");
            button(phone, "Принять").fire();
        });
        // The server keeps the phone as digits only, so the store is polled for the unmasked
        // number.
        waitFor(() -> TestFx.server.store().get("persons", olga90).toString().contains("+79165554433"));
        run(() -> psv.personProperty.set(null));
        quick("Пятницкая Ольга Ивановна 02-01-1990");
        loaded(olga90);
        assertEquals("+7(916)555-44-33", look(piv, "phone"));
    }

    Person parse(String text) throws Exception {
        run(() -> field().setText(text));
        // The view's private parseFilterString is run on the field's text; it returns the filter
        // Person, or null.
        return (Person) call(psv, "parseFilterString");
    }

    @Test
    void quickSearchReadsTheNamedDateFormsOnly() throws Exception {
        psv = fx(PatientSearchView::new);
        for (String d : new String[] {"02.01.1990", "02-01-1990", "1990.01.02", "1990-01-02", "02/01/1990"}) {
            // Only the slash form leaves the birth date null; the other four forms all give 2
            // January 1990.
            assertEquals(d.contains("/") ? null : LocalDate.of(1990, 1, 2), parse("Пятницкая  Ольга Ивановна " + d).getBirthdate(), d);
        }
        // Even with an unread date the name is taken from the words, with the double space reduced
        // to one.
        assertEquals("Пятницкая Ольга Ивановна", parse("Пятницкая  Ольга Ивановна 02/01/1990").getName());
        // Letters run together with digits give no filter.
        assertNull(parse("abc12"));
    }

    @Test
    void quickSearchByPolicyNumberPrintsItsFilter() throws Exception {
        psv = fx(PatientSearchView::new);
        // Nine digits become a policy filter, whose text is checked as it prints.
        assertEquals("Полис: 870222333 ()", parse("870222333").getInsuranceFilter().toString());
    }

    @Test
    void createFormMarksEachFaultyField() throws Exception {
        // The form is built directly with a new owner Stage, and hasStarted is run as the view's
        // start step.
        CreatePatientView cpv = fx(() -> new CreatePatientView(new Stage(), new Person("Ростовцев", "Игорь", null, LocalDate.of(1970, 7, 7))));
        run(cpv::hasStarted);
        waitFor(() -> ((ComboBox<?>) get(cpv, "docTypeCombo")).getValue() != null);
        set(cpv, "genderCombo", "Мужской", "birthDate", LocalDate.now().plusDays(1), "snilsMaskField", "870", "docSeriaTextField", "45", "docNumberTextField", "12345",
                "insuranceTypeCombo", 0, "insuranceNumberTextField", "870222333");
        // Each listed control must be marked red, among them the date in the future, the
        // three-digit SNILS, the short document series and number, the empty document date, region
        // and insurer, and the nine-digit policy with type 0.
        assertTrue((Boolean) call(cpv, "checkErrors"));
        for (String f : new String[] {"birthDate", "snilsMaskField", "docSeriaTextField", "docNumberTextField", "docDate",
                "regionCombo", "smoCombo", "insuranceNumberTextField"}) {
            assertEquals(RED, look(cpv, f), f);
        }
        set(cpv, "birthDate", LocalDate.of(1970, 7, 7), "snilsMaskField", "", "docTypeCombo", 1, "docSeriaTextField", "II-ИК",
                "docNumberTextField", "654987", "docDate", LocalDate.of(2010, 9, 10), "insuranceTypeCombo", 3, "insuranceSeriaTextField", "12");
        // The three styles joined equal a single RED, so exactly one of these controls is marked
        // and the other two carry no style.
        assertTrue((Boolean) call(cpv, "checkErrors"));
        assertEquals(RED, look(cpv, "docSeriaTextField") + look(cpv, "insuranceNumberTextField") + look(cpv, "insuranceSeriaTextField"));
    }
}
