/*
 * Tests the two staff-loading plugins end to end through the JavaFX UI and the stub server's
 * store. A test logs in, opens a plugin view, picks an XML file through the system open dialog,
 * fires the load button and then polls the store until organisation, department and staff rows
 * appear. Helpers read the store's collections by field and render one organisation's staff as a
 * single sorted string, so expectations compare as plain text. Two tests check that loading sends
 * nothing before any file is chosen or after a file that fails to parse, by comparing row counts
 * before and after a short pause.
 */
package su.veltatec.mis.plugins.desk.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.veltatec.mis.TestFx.fx;
import static su.veltatec.mis.TestFx.run;
import static su.veltatec.mis.TestFx.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import su.veltatec.mis.TestFx;
import su.veltatec.mis.plugins.desk.loader.model.MO;
import su.veltatec.mis.plugins.desk.loader.model.MOList;
import su.veltatec.mis.stub.server.Store;

class LoaderTest {
    @TempDir
    Path dir;

    /**
     * Resolves a resource under /examples on the test classpath; a name that is not there gives a
     * null URL and the call fails here.
     */
    static File example(String name) throws Exception {
        return new File(LoaderTest.class.getResource("/examples/" + name).toURI());
    }

    /** Chooses the file in the view's open dialog; null cancels the dialog. */
    static void choose(Node view, Path file) throws Exception {
        // Without this binary the test is skipped, not failed.
        Assumptions.assumeTrue(new File("/usr/bin/xdotool").exists(), "xdotool drives the system open dialog");
        CompletableFuture<Void> closed = new CompletableFuture<>();
        // closed completes only once fire() has returned, even if it throws, and fileDialog polls
        // closed::isDone to know when to stop.
        Platform.runLater(() -> {
            try {
                TestFx.button(view, "Выбрать файл").fire();
            } finally {
                closed.complete(null);
            }
        });
        // An empty path is how a null file is passed on.
        TestFx.fileDialog("Open File", file == null ? "" : file.toString(), closed::isDone);
        // Waits at most ten seconds for the button handler to finish; a timeout throws and fails
        // the test.
        closed.get(10, TimeUnit.SECONDS);
    }

    /**
     * Joins the text of every Label with "|", so an assertion can match text inside one label
     * (with "\n") or across labels (with "|").
     */
    static String texts(Node view) {
        return TestFx.all(view, Label.class, l -> true).stream().map(Label::getText).collect(Collectors.joining("|"));
    }

    /**
     * A snapshot of the collection, so the streams below work on a fixed list while the server may
     * still be writing.
     */
    static List<JsonObject> rows(String coll) {
        return List.copyOf(TestFx.server.store().all(coll));
    }

    /**
     * Compares as strings, so a numeric id such as 42L matches a stored "42".
     */
    static List<JsonObject> rows(String coll, String key, Object value) {
        return rows(coll).stream().filter(o -> String.valueOf(value).equals(Store.str(o, key))).collect(Collectors.toList());
    }

    /**
     * Returns the first match or an empty object, so callers never get null.
     */
    static JsonObject org(String key, String value) {
        return rows("organizations", key, value).stream().findFirst().orElse(new JsonObject());
    }

    /** The organisation's name and its staff rows as the lists show them ("/врач" = has a speciality). */
    static String staffOf(String key, String value) {
        JsonObject org = org(key, value);
        return Store.str(org, "name") + ": " + rows("staff", "orgId", Store.lng(org, "id")).stream().map(s -> Store.str(s, "name") + "/"
                + Store.str(s, "separateDepart") + "/" + Store.str(s, "postName") + (s.has("specialityId") ? "/врач" : ""))
                .sorted().collect(Collectors.joining(", "));
    }

    @Test
    void loaderShowsCountsAndLoadsMosDepartsAndStaff() throws Exception {
        Stage main = TestFx.login("admin", "admin");
        Node view = TestFx.openPlugin(main, "Загрузка персонала");
        // Time-based OGRNs keep each run's organisations apart in the shared store; b differs from
        // a by its trailing "1".
        String a = "9" + System.nanoTime(), b = a + "1";
        Path file = dir.resolve("mo.xml");
        // Two MOs: the first has one department and two people, the second one person, giving the
        // counts МО 2, Подразделения 1 and Персонал 3 checked below.
        Files.writeString(file, "<moList><mo><ogrn>" + a + "</ogrn><name>ГБУЗ Тест</name>"
                + "<depart><id>D1</id><name>Терапия</name></depart>"
                + "<person><lastName>Ким</lastName><firstName>Ли</firstName><card><nrPmuDepartId><id>D1</id></nrPmuDepartId>"
                + "<postId><id>1</id><name>врач-терапевт</name></postId></card></person>"
                + "<person><lastName>Ан</lastName></person></mo>"
                + "<mo><ogrn>" + b + "</ogrn><person><lastName>Пак</lastName></person></mo></moList>");
        choose(view, file);
        choose(view, null); // a cancelled chooser keeps the chosen file
        assertTrue(fx(() -> texts(view)).contains("Файл: mo.xml\nМО: 2\nПодразделения: 1\nПерсонал: 3"), fx(() -> texts(view)));

        run(() -> TestFx.button(view, "Загрузить").fire());
        String expected = "ГБУЗ Тест: Ан//, Ким Ли/Терапия/врач-терапевт/врач";
        // Polls until both organisations show the expected staff, because the rows arrive after
        // fire() returns.
        waitFor(() -> staffOf("ogrn", a).equals(expected) && staffOf("ogrn", b).equals(b + ": Пак//"));
        JsonObject depart = rows("separateDepartments", "orgId", Store.lng(org("ogrn", a), "id")).get(0);
        // Ким Ли's card points at department D1, so his staff row must carry the id the server
        // gave that department.
        assertEquals(Store.lng(depart, "id"), Store.lng(rows("staff", "name", "Ким Ли").get(0), "separateDepartmentId"));
        waitFor(() -> texts(view).contains("Подразделения:|1|Персонал:|3"));
        // Expects no dialog to be open after the load, so no error message was shown.
        assertEquals(null, fx(TestFx::dialog));
    }

    @Test
    void loaderV2LoadsThePeopleUnderTheFileOid() throws Exception {
        Stage main = TestFx.login("admin", "admin");
        Node view = TestFx.openPlugin(main, "Загрузка персонала v2");
        // The v2 loader is checked against an organisation whose oid and name equal the file's
        // base name, so the example is copied under a fresh oid.
        String oid = "1.2.643.9." + System.nanoTime();
        Path file = dir.resolve(oid + ".xml");
        Files.copy(example("1.2.643.5.1.13.13.12.2.77.1001.xml").toPath(), file);
        choose(view, file);
        assertTrue(fx(() -> texts(view)).contains("Файл: " + oid + ".xml\nПерсонал: 2"), fx(() -> texts(view)));

        run(() -> TestFx.button(view, "Загрузить").fire());
        String expected = oid + ": Никитин Артём Сергеевич/Офтальмологическое отделение/врач-офтальмолог/врач,"
                + " Фролова Дарья Андреевна/Офтальмологическое отделение/медицинская сестра";
        waitFor(() -> staffOf("oid", oid).equals(expected));
        waitFor(() -> texts(view).contains("Персонал:|2"));
    }

    @Test
    void loadBeforeAnyFileSendsNothing() throws Exception {
        Stage main = TestFx.login("admin", "admin");
        int before = rows("organizations").size() + rows("separateDepartments").size() + rows("staff").size();
        for (String plugin : List.of("Загрузка персонала", "Загрузка персонала v2")) {
            Node view = TestFx.openPlugin(main, plugin);
            run(() -> TestFx.button(view, "Загрузить").fire());
            // The HBox holding the progress spinner stays hidden, so no load was started.
            assertFalse(fx(() -> TestFx.find(view, HBox.class, h -> h.getChildren().stream().anyMatch(ProgressIndicator.class::isInstance)).isVisible()), "no spinner");
        }
        // Gives any request that was sent anyway time to reach the server before the counts are
        // compared.
        Thread.sleep(300);
        assertEquals(before, rows("organizations").size() + rows("separateDepartments").size() + rows("staff").size());
    }

    @Test
    void loadAfterAFileThatFailsToParseSendsNothing() throws Exception {
        Stage main = TestFx.login("admin", "admin");
        // bad holds truncated XML that cannot parse.
        Path mo = dir.resolve("mo.xml"), people = dir.resolve("1.2.643.9." + System.nanoTime() + ".xml"), bad = dir.resolve("1.2.643.8.1.xml");
        Files.writeString(mo, "<moList><mo><ogrn>9" + System.nanoTime() + "</ogrn><person><lastName>Ким</lastName></person></mo></moList>");
        Files.copy(example("1.2.643.5.1.13.13.12.2.77.1001.xml").toPath(), people);
        Files.writeString(bad, "<moList><mo>");
        int before = rows("organizations").size() + rows("separateDepartments").size() + rows("staff").size();
        // For each plugin a good file is chosen first and then the bad one; unlike a cancelled
        // chooser, the failed parse must leave nothing to load.
        for (Path good : List.of(mo, people)) {
            Node view = TestFx.openPlugin(main, good == mo ? "Загрузка персонала" : "Загрузка персонала v2");
            choose(view, good);
            choose(view, bad);
            run(() -> TestFx.button(view, "Загрузить").fire());
        }
        Thread.sleep(300);
        assertEquals(before, rows("organizations").size() + rows("separateDepartments").size() + rows("staff").size());
    }

    @Test
    void xmlHelperReadsTheExampleFile() throws Exception {
        MOList list = XmlHelper.getObjectFromFile(MOList.class, example("staff-mo-list.xml"));
        MO mo = list.getMoList().get(0);
        // One MO with that OGRN, two departments and three people, compared as one joined string.
        assertEquals("1|1025000000017|2|3", list.getMoList().size() + "|" + mo.getOgrn() + "|" + mo.getDepartList().size() + "|" + mo.getPersonList().size());
    }
}
