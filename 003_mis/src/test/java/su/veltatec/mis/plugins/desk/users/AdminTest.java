/*
 * UI tests for the Ведение пользователей and Ведение ролей admin plug-ins, run against the stub
 * server's Store. open() seeds the Store with an organisation, three staff and two users, logs in
 * as admin, opens the plug-in and selects that organisation. The static helpers find controls by
 * what they show: column titles, icon file names and a filter field 375 wide. They act on the FX
 * thread through run/fx and poll with waitFor. Each test checks its result by reading the Store
 * back directly. Anything that opens a modal window is started with Platform.runLater, so the test
 * thread stays free to answer it.
 */
package su.veltatec.mis.plugins.desk.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.veltatec.mis.TestFx.all;
import static su.veltatec.mis.TestFx.answer;
import static su.veltatec.mis.TestFx.button;
import static su.veltatec.mis.TestFx.find;
import static su.veltatec.mis.TestFx.fx;
import static su.veltatec.mis.TestFx.run;
import static su.veltatec.mis.TestFx.waitFor;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import su.veltatec.mis.TestFx;
import su.veltatec.mis.client.App;
import su.veltatec.mis.plugins.desk.roles.StaffInfoView;
import su.veltatec.mis.plugins.desk.roles.service.dto.Role;
import su.veltatec.mis.plugins.desk.users.service.dto.Staff;
import su.veltatec.mis.plugins.desk.users.service.dto.User;
import su.veltatec.mis.plugins.desk.users.service.dto.UserPermission;
import su.veltatec.mis.stub.server.Server;
import su.veltatec.mis.stub.server.Store;

/** Ведение пользователей and Ведение ролей; each test has an organisation of its own. */
class AdminTest {
    /**
     * Store of the running stub server, taken in open(); tests read and change records in it
     * directly.
     */
    Store st;
    String orgName;
    /**
     * Store ids of Белов, Белова and Чернов, in that order; roles(i) indexes into it.
     */
    long[] staff = new long[3];

    /**
     * Builds a JsonObject from alternating key/value arguments and converts each value with
     * Server.GSON; obj("orgId", 5L, "roleIds", List.of(2)) gives {"orgId":5,"roleIds":[2]}. An odd
     * count fails on the last key, and a non-String key fails its cast.
     */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], Server.GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** "Орг tag" with staff Белов (roles 1,2), Белова (2), Чернов; users tag1 (Белов, РЕГ), tag2 (Белова, РЕГ+РРАСП), password p. */
    Node open(String tag, String plugin) throws Exception {
        TestFx.start();
        new App().init(); // as App.launch does: the dialogs are owned through App.getApp()
        st = TestFx.server.store();
        orgName = "Орг " + tag;
        // The id the Store hands back becomes every staff member's orgId below.
        long org = st.add("organizations", obj("name", orgName));
        String[][] s = {{"Белов", "хирург", "Хирургия"}, {"Белова", "медсестра", "Хирургия"}, {"Чернов", "терапевт", "Терапия"}};
        // Role ids per staff index; Чернов has none, which the bulk role test relies on.
        List<?>[] roles = {List.of(1, 2), List.of(2), List.of()};
        // The tag goes into each staff name, so rows from different tests never match one another
        // in the shared Store.
        for (int i = 0; i < 3; i++) staff[i] = st.add("staff", obj("name", s[i][0] + " " + tag, "postName", s[i][1], "departName", s[i][2],
                "separateDepart", "", "orgId", org, "roleIds", roles[i]));
        st.add("users", obj("login", tag + "1", "passwords", "p", "staffId", staff[0], "permissionIds", List.of(1)));
        st.add("users", obj("login", tag + "2", "passwords", "p", "staffId", staff[1], "permissionIds", List.of(1, 2)));
        // Admin rights let the organisation combo list this test's organisation among others.
        Node view = TestFx.openPlugin(TestFx.login("admin", "admin"), plugin);
        // The combo fires its action on a new value only once it has a skin.
        waitFor(() -> !all(view, ComboBox.class, c -> c.getSkin() != null && c.getItems().toString().contains(orgName)).isEmpty());
        // The combo items are objects, so the organisation is matched by its toString; get()
        // throws if it is not listed.
        run(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<Object> box = find(view, ComboBox.class, c -> c.getItems().toString().contains(orgName));
            box.setValue(box.getItems().stream().filter(o -> o.toString().equals(orgName)).findFirst().get());
        });
        idle(view);
        return view;
    }

    /** Waits until the wait overlay is gone. */
    static void idle(Node view) throws Exception {
        // Treats the view's first child as the content that is disabled while a load runs, and
        // returns once it is enabled again.
        waitFor(() -> !((Parent) view).getChildrenUnmodifiable().get(0).isDisabled());
    }

    JsonObject user(String login) {
        // First user with that login, or null; the delete test relies on the null.
        return st.find("users", u -> login.equals(Store.str(u, "login"))).stream().findFirst().orElse(null);
    }

    List<Long> roles(int i) {
        // Read from the Store each call, so waitFor sees the server's latest save.
        return Store.ids(st.get("staff", staff[i]), "roleIds");
    }

    static Button icon(Node root, String name) {
        // Matches the button's image URL suffix, so icon(view, "add") finds the button showing
        // …add15x15.png.
        return find(root, Button.class, b -> b.getGraphic() instanceof ImageView && ((ImageView) b.getGraphic()).getImage().getUrl().endsWith(name + "15x15.png"));
    }

    @SuppressWarnings("unchecked")
    static <T> TableView<T> table(Node root, String column) {
        // Tables are told apart by a column header, for example "Права" for permissions and
        // "Название" for roles.
        return find(root, TableView.class, t -> ((TableView<?>) t).getColumns().stream().anyMatch(c -> column.equals(c.getText())));
    }

    /** Runs the action later (it opens a modal window); returns that window's content. */
    static <T extends Node> T modal(Runnable action, Class<T> type) throws Exception {
        // runLater keeps a blocking modal show off the test thread; the window is then found by
        // the type of its scene root.
        Platform.runLater(action);
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> type.isInstance(w.getScene().getRoot())));
        return fx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(type::isInstance).map(type::cast).findFirst().get());
    }

    /** Selects the row and clicks the table (count 2: double click). */
    static void click(TableView<?> t, int row, int count) {
        // Not wrapped in run, so callers run it on the FX thread. The event is a synthesized
        // primary-button click at (0,0) whose click count is count.
        t.getSelectionModel().select(row);
        Event.fireEvent(t, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** Ticks exactly these codes in a permission panel (none given: leaves it); returns the ticked codes. */
    static List<String> permissions(Node panel, String... codes) throws Exception {
        // With codes given, every row is set ticked exactly when its code is listed, so listing
        // РРАСП and ЗСПР unticks РЕГ. peek still runs for each row because collect consumes the
        // whole stream. The result keeps the table's row order.
        return fx(() -> table(panel, "Права").getItems().stream().map(UserPermission.class::cast).peek(p -> {
            if (codes.length > 0) p.setCheckedProperty(List.of(codes).contains(p.getCode()));
        }).filter(UserPermission::isCheckedProperty).map(UserPermission::getCode).collect(Collectors.toList()));
    }

    static List<Long> ticked(Node panel) {
        // Reads the roles table without fx, so callers wrap it in fx or only poll it.
        return table(panel, "Название").getItems().stream().map(Role.class::cast).filter(Role::isCheckedProperty).map(Role::getId).collect(Collectors.toList());
    }

    static void tick(Node panel, List<Long> ids) throws Exception {
        // An empty list unticks every role.
        run(() -> table(panel, "Название").getItems().forEach(r -> ((Role) r).setCheckedProperty(ids.contains(((Role) r).getId()))));
    }

    @SuppressWarnings("unchecked")
    static ComboBox<Staff> staffBox(UserInfoView dialog) {
        // Skips combos with no items, since get(0) would fail on them; staff are told from
        // organisations by item type.
        return find(dialog, ComboBox.class, c -> !c.getItems().isEmpty() && c.getItems().get(0) instanceof Staff);
    }

    /** Fills the add/edit dialog and presses Сохранить. */
    static void fill(UserInfoView dialog, String login, String password, String staffName, String... codes) throws Exception {
        run(() -> {
            // Relies on field order: the first text field is the login, the second the password.
            List<TextField> fields = all(dialog, TextField.class, f -> true);
            fields.get(0).setText(login);
            fields.get(1).setText(password);
            // The staff member is matched by full name, tag included; get() throws if no such name
            // is listed.
            staffBox(dialog).setValue(staffBox(dialog).getItems().stream().filter(x -> x.getName().equals(staffName)).findFirst().get());
        });
        permissions(dialog, codes);
        // Pressed later, so a resulting error alert can be read with answer().
        Platform.runLater(() -> button(dialog, "Сохранить").fire());
    }

    @Test
    void organisationListsUsersAndStaffAndFilterNarrows() throws Exception {
        Node view = open("u1", "Ведение пользователей");
        TableView<User> users = table(view, "Пользователь");
        assertEquals("[Белов u1 (хирург, Хирургия), Белова u1 (медсестра, Хирургия)]",
                fx(() -> users.getItems().stream().map(u -> u.getUserProfile().toString()).collect(Collectors.toList())).toString());
        // The filter field is the only one with a preferred width of 375.
        TextField filter = find(view, TextField.class, f -> f.getPrefWidth() == 375);
        run(() -> filter.setText("МЕДСЕСТРА"));
        // Upper case still matches "медсестра", so the filter ignores case. Login u12 plus size 1
        // gives "u121".
        assertEquals("u121", fx(() -> users.getItems().get(0).getLogin() + users.getItems().size()));
        run(() -> filter.setText(""));
        assertEquals(2, (int) fx(() -> users.getItems().size()));
        UserInfoView dialog = modal(icon(view, "add")::fire, UserInfoView.class);
        // The staff combo lists all three staff, including Чернов, who has no user.
        assertEquals(3, (int) fx(() -> staffBox(dialog).getItems().size()));
    }

    @Test
    void addedUserLogsInWithThePlugInsOfItsPermissions() throws Exception {
        Node view = open("u2", "Ведение пользователей");
        UserInfoView dialog = modal(icon(view, "add")::fire, UserInfoView.class);
        // u21 already exists.
        fill(dialog, "u21", "c", "Чернов u2", "РЕГ", "ПРОЛ");
        assertEquals("Пользователь с таким логином уже есть в системе", answer(ButtonType.OK));
        // Белов already has u21.
        fill(dialog, "u2new", "c", "Белов u2", "РЕГ", "ПРОЛ");
        assertEquals("Создание нескольких пользователей на один персонал запрещено", answer(ButtonType.OK));
        fill(dialog, "u2new", "c", "Чернов u2", "РЕГ", "ПРОЛ");
        waitFor(() -> table(view, "Пользователь").getItems().size() == 3);
        Stage main = TestFx.login("u2new", "c");
        // РЕГ and ПРОЛ give this login the Регистратура and Ведение ролей items ahead of Выход.
        assertEquals("[Регистратура, Ведение ролей, Выход]", fx(() -> find(main.getScene().getRoot(), MenuBar.class, m -> true)
                .getMenus().get(0).getItems().stream().map(MenuItem::getText).collect(Collectors.toList())).toString());
    }

    @Test
    void editSavesOnesPermissionsAndBulkSaveGivesCheckedUsersThePanels() throws Exception {
        Node view = open("u3", "Ведение пользователей");
        TableView<User> users = table(view, "Пользователь");
        // A double click on row 0 (u31) opens the editor.
        UserInfoView dialog = modal(() -> click(users, 0, 2), UserInfoView.class);
        assertEquals(List.of("РЕГ"), permissions(dialog));
        // An empty password with РРАСП only saves u31 with permission id 2 alone.
        fill(dialog, "u31", "", "Белов u3", "РРАСП");
        waitFor(() -> !dialog.getScene().getWindow().isShowing());
        assertEquals(List.of(2L), Store.ids(user("u31"), "permissionIds"));

        // Ticks both users' boxes in the table: the panel shows what they have in common.
        waitFor(() -> users.getItems().get(0).getUserProfile().getUserPermissionList().get(0).getCode().equals("РРАСП") && boxes(users).size() == 2);
        idle(view);
        // Clicks each visible row box, so both users become checked.
        run(() -> boxes(users).forEach(CheckBox::fire));
        waitFor(() -> users.getItems().stream().allMatch(User::isCheckedProperty));
        idle(view);
        // u31 now has РРАСП and u32 has РЕГ+РРАСП, so their common set is РРАСП alone.
        assertEquals(List.of("РРАСП"), permissions(view));
        permissions(view, "РРАСП", "ЗСПР");
        run(() -> button(view, "Сохранить").fire());
        // Bulk save replaces the permissions with the ticked set (ids 2 and 3) for each checked
        // user.
        waitFor(() -> Store.ids(user("u32"), "permissionIds").equals(List.of(2L, 3L)));
        assertEquals(List.of(2L, 3L), Store.ids(user("u31"), "permissionIds"));
    }

    @Test
    void checkedUserHiddenByTheFilterCountsInThePanelThatSaveGivesHim() throws Exception {
        Node view = open("u6", "Ведение пользователей");
        TableView<User> users = table(view, "Пользователь");
        TextField filter = find(view, TextField.class, f -> f.getPrefWidth() == 375);
        // Each pass filters down to one row and checks it, so u61 is no longer shown but stays
        // checked.
        for (String login : List.of("u61", "u62")) {   // u61 (РЕГ) stays checked behind the filter
            run(() -> filter.setText(login));
            waitFor(() -> boxes(users).size() == 1);
            run(() -> boxes(users).get(0).fire());
        }
        idle(view);
        // u61 has РЕГ and u62 has РЕГ+РРАСП; their common set is РЕГ, so saving takes РРАСП from
        // u62.
        assertEquals(List.of("РЕГ"), permissions(view));
        run(() -> button(view, "Сохранить").fire());
        waitFor(() -> Store.ids(user("u62"), "permissionIds").equals(List.of(1L)));
        assertEquals(List.of(1L), Store.ids(user("u61"), "permissionIds"));
    }

    /** The check boxes of the rows showing the table's current items. */
    static List<CheckBox> boxes(TableView<?> t) {
        // Leaves out cells whose row holds an item no longer among the table's items, such as one
        // hidden by the filter.
        return all(t, TableCell.class, c -> c.getGraphic() instanceof CheckBox && c.getTableRow() != null && t.getItems().contains(c.getTableRow().getItem()))
                .stream().map(c -> (CheckBox) c.getGraphic()).collect(Collectors.toList());
    }

    @Test
    void deleteAfterConfirmation() throws Exception {
        Node view = open("u4", "Ведение пользователей");
        TableView<User> users = table(view, "Пользователь");
        // A single click selects row 1, u42.
        run(() -> click(users, 1, 1));
        Platform.runLater(() -> icon(view, "delete").fire());
        // The confirmation names the login being deleted.
        assertTrue(answer(ButtonType.OK).contains("u42"));
        waitFor(() -> users.getItems().size() == 1);
        assertEquals(null, user("u42"));
    }

    @Test
    void administratorIsNotDeletedBlankPasswordIsKeptAndOperatorKeepsToOwnOrganisation() throws Exception {
        Node view = open("u5", "Ведение пользователей");
        TableView<User> users = table(view, "Пользователь");
        // Replaces u52's ids with 1 and 7 in the Store only; the table shows the change after the
        // next reload.
        user("u52").add("permissionIds", Server.GSON.toJsonTree(List.of(1, 7)));
        run(() -> click(users, 0, 1));
        UserInfoView dialog = modal(icon(view, "edit")::fire, UserInfoView.class);
        fill(dialog, "u51", "", "Белов u5", "РЕГ");
        // The edit save reloads the table, and row 1 then shows u52's АДМСИС.
        waitFor(() -> users.getItems().get(1).getUserProfile().getUserPermissionList().stream().anyMatch(p -> p.getCode().equals("АДМСИС")));
        idle(view);
        run(() -> click(users, 1, 1));
        Platform.runLater(() -> icon(view, "delete").fire());
        // The first alert is the delete confirmation; the refusal follows it.
        answer(ButtonType.OK);
        assertEquals("Вы не можете удалить администратора системы", answer(ButtonType.OK));
        assertTrue(user("u52") != null);
        // Login with the old password p succeeds, so the blank password in the edit left it
        // unchanged.
        TestFx.login("u51", "p");

        // Without ПОЛЬЗР: only the own organisation (chosen already), admin permissions (ПОЛЬЗР, АДМСИС) hidden.
        st.add("users", obj("login", "u5op", "passwords", "p", "staffId", staff[2], "permissionIds", List.of(4)));
        Node own = TestFx.openPlugin(TestFx.login("u5op", "p"), "Ведение пользователей");
        // Exactly one combo holds just the operator's own organisation, already selected.
        waitFor(() -> all(own, ComboBox.class, c -> orgName.equals(String.valueOf(c.getValue())) && c.getItems().size() == 1).size() == 1);
        // The permission table keeps five rows once the admin codes are left out.
        assertEquals(5, (int) fx(() -> table(own, "Права").getItems().size()));
    }

    @Test
    void rolesOfStaffShowTickedDialogSavesOneAndBulkSaveGivesAllTheTickedRoles() throws Exception {
        Node view = open("r1", "Ведение ролей");
        TableView<?> staffTable = table(view, "Персонал");
        // Column 2 holds the staff profile text.
        assertEquals("Белов r1 (хирург, Хирургия)", fx(() -> staffTable.getColumns().get(2).getCellData(0)));
        run(() -> click(staffTable, 0, 1));
        // One click loads Белов's roles 1 and 2 as ticked.
        waitFor(() -> ticked(view).equals(List.of(1L, 2L)));
        assertEquals("Участковый врач", fx(() -> table(view, "Название").getColumns().get(2).getCellData(0)));
        StaffInfoView dialog = modal(icon(view, "edit")::fire, StaffInfoView.class);
        assertEquals(List.of(1L, 2L), fx(() -> ticked(dialog)));
        // Ticks 1 and 3, so saving drops role 2.
        tick(dialog, List.of(1L, 3L));
        run(() -> button(dialog, "Сохранить").fire());
        waitFor(() -> roles(0).equals(List.of(1L, 3L)));

        run(() -> icon(view, "check2").fire());   // every staff member: no role in common
        waitFor(() -> boxes(staffTable).stream().allMatch(CheckBox::isSelected) && ticked(view).isEmpty());
        // Roles 2 and 4 replace each checked staff member's roles; Белов goes from [1,3] to [2,4].
        tick(view, List.of(2L, 4L));
        Platform.runLater(() -> button(view, "Сохранить").fire());
        assertEquals("Дополнительные роли успешно присвоены", answer(ButtonType.OK));
        List<Long> given = List.of(2L, 4L);
        waitFor(() -> roles(0).equals(given) && roles(1).equals(given) && roles(2).equals(given));
    }

    @Test
    void severalStaffShowTheirCommonRolesAndSavingNoneRemovesAll() throws Exception {
        Node view = open("r2", "Ведение ролей");
        // "хирургия" leaves Белов (1,2) and Белова (2), whose only common role is 2.
        run(() -> find(view, TextField.class, f -> f.getPrefWidth() == 375).setText("хирургия"));
        run(() -> icon(view, "check2").fire());
        waitFor(() -> ticked(view).equals(List.of(2L)));
        // A double click on a row opens the dialog for that staff member alone.
        StaffInfoView dialog = modal(() -> click(table(view, "Персонал"), 0, 2), StaffInfoView.class);
        // Saving with nothing ticked empties Белов's roles.
        tick(dialog, List.of());
        run(() -> button(dialog, "Сохранить").fire());
        waitFor(() -> roles(0).isEmpty());
    }

    @Test
    void rolesSaveThatFailsOrFindsNoServerAtTheStartShowsTheFailure() throws Exception {
        Node view = open("r3", "Ведение ролей");
        // Selects Белов so that the save below targets his record.
        run(() -> click(table(view, "Персонал"), 0, 1));
        idle(view);
        JsonObject gone = st.get("staff", staff[0]);
        st.remove("staff", staff[0]);   // the server fails the save of a staff member no longer there
        Platform.runLater(() -> button(view, "Сохранить").fire());
        assertEquals("Ошибка сервера", answer(ButtonType.OK));
        // Adds the removed record back through the staff list of the Store.
        st.all("staff").add(gone);

        // Logs in while server.uri still points at the working server.
        Stage main = TestFx.login("admin", "admin");
        String uri = System.getProperty("server.uri");
        System.setProperty("server.uri", "http://127.0.0.1:1/mis/api/");   // a closed port: nothing loads
        // openPlugin runs off the test thread, which answers the error alert meanwhile.
        CompletableFuture<Node> opened = CompletableFuture.supplyAsync(() -> {
            try {
                return TestFx.openPlugin(main, "Ведение ролей");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("Ошибка сервера", answer(ButtonType.OK));
        // Restored before waiting, so other logins find the server again.
        System.setProperty("server.uri", uri);
        Node dead = opened.get(20, TimeUnit.SECONDS);
        // The plug-in that opened with nothing loaded also reports the failure on save.
        Platform.runLater(() -> button(dead, "Сохранить").fire());
        assertEquals("Ошибка сервера", answer(ButtonType.OK));
    }
}
