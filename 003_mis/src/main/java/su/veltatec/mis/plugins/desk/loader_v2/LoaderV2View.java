/*
 * Lets the user pick an XML staff file, parses it into People, then passes every Person to
 * DictLoaderService.loadPerson and shows how many calls succeeded. Picking a file sets people, oid
 * and file together, and the load button reads all three. Each request's reply comes back through
 * Platform.runLater, so counters and controls are touched only on the JavaFX thread. While any
 * request is pending, the content is disabled and blurred under a spinner, and pendingCount
 * decides when that overlay goes away.
 */
package su.veltatec.mis.plugins.desk.loader_v2;

import java.io.File;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import su.veltatec.mis.client.AppContext;
import su.veltatec.mis.plugins.desk.loader_v2.model.People;
import su.veltatec.mis.plugins.desk.loader_v2.model.Person;
import su.veltatec.mis.plugins.desk.loader_v2.service.DictLoaderService;

/**
 * StackPane so the wait overlay can be layered over the main content.
 */
public class LoaderV2View extends StackPane {

    /**
     * One service per view, created in the constructor and used for every request.
     */
    private final DictLoaderService service;
    private XmlHelper xmlHelper;
    private Label fileInfo;
    private Label personCountLabel;
    private HBox waitControlBox;
    private BorderPane mainPane;
    private File file;
    private int departLoadCount;
    /**
     * Successful replies since the last load click; it is reset to 0 on each click.
     */
    private int personLoadCount;
    // Requests sent and not yet answered; the overlay stays until it is back to 0.
    private int pendingCount;
    private People people;
    private String oid;

    public LoaderV2View(AppContext context) {
        initControls();
        service = new DictLoaderService();
    }

    /**
     * mainPane is added first and waitControlBox second, so the spinner box draws on top of the
     * content and covers it while visible.
     */
    private void initControls() {
        mainPane = new BorderPane();
        getChildren().add(mainPane);

        ProgressIndicator waitControl = new ProgressIndicator();
        waitControl.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        waitControl.setPrefSize(50, 50);
        waitControlBox = new HBox(waitControl);
        waitControlBox.setAlignment(Pos.CENTER);
        waitControlBox.setSpacing(10);
        waitControlBox.setPadding(new Insets(5));
        getChildren().add(waitControlBox);
        waitControlBox.setVisible(false);

        VBox vBox = new VBox();
        vBox.setSpacing(10);
        vBox.setPadding(new Insets(10));

        HBox fileInfoHBox = new HBox();
        fileInfoHBox.setPadding(new Insets(10));
        fileInfoHBox.setSpacing(10);

        Button openFile = new Button("Выбрать файл");
        openFile.setOnAction(this::openFileButtonOnAction);

        fileInfo = new Label();
        fileInfo.setWrapText(true);
        fileInfoHBox.getChildren().addAll(openFile, fileInfo);
        vBox.getChildren().add(fileInfoHBox);

        HBox countHBox = new HBox();
        countHBox.setSpacing(10);
        countHBox.setPadding(new Insets(10));

        Label countNameLabel = new Label("Загружено: ");
        Label personLabel = new Label("Персонал:");
        personCountLabel = new Label();

        // countNameLabel goes straight into vBox, so it sits above countHBox, which is added later
        // together with the load button.
        vBox.getChildren().add(countNameLabel);
        countHBox.getChildren().addAll(personLabel, personCountLabel);

        Button loadButton = new Button("Загрузить");
        loadButton.setOnAction(this::loadButtonOnAction);

        vBox.getChildren().addAll(countHBox, loadButton);

        mainPane.setCenter(vBox);
    }

    /**
     * Called once per request; the repeated calls only reapply the same disabled, blurred state.
     */
    public void showWaitingControl() {
        mainPane.setDisable(true);
        mainPane.setEffect(new GaussianBlur(7));
        waitControlBox.setVisible(true);
    }

    public void hideWaitingControl() {
        mainPane.setDisable(false);
        mainPane.setEffect(null);
        waitControlBox.setVisible(false);
    }

    /**
     * Runs on whichever thread completes the failed future, so the alert is pushed to the JavaFX
     * thread; it returns null because exceptionally needs a Void value for the recovered stage.
     */
    public Void handleException(Throwable exception) {
        Platform.runLater(() -> showErrorMessage(exception.getMessage(), null));
        return null;
    }

    @SuppressWarnings("SameParameterValue")
    private void showErrorMessage(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Квазар");
        alert.setHeaderText(null);
        alert.setContentText(title);
        alert.showAndWait();
        // The overlay is hidden only after the user closes the alert, since showAndWait blocks,
        // and only once no other request is pending.
        if (--pendingCount == 0) hideWaitingControl();
    }

    private void openFileButtonOnAction(ActionEvent event) {
        File chosen = getFile();
        // A cancelled dialog also clears file, so the load button then ignores any earlier pick.
        file = null;
        if (chosen == null) {
            return;
        }
        // Set before parsing, so the name is shown even if parsing then throws.
        fileInfo.setText(String.format("Файл: %s", chosen.getName()));
        // The file name minus .xml is used as the oid query value, for example
        // 1.2.643.5.1.13.13.12.2.77.1001.xml gives 1.2.643.5.1.13.13.12.2.77.1001.
        oid = chosen.getName().replace(".xml", "");
        // A parse failure is thrown as a RuntimeException and leaves file null, so the load sends
        // nothing; file is set only once people holds this file's staff.
        people = readFile(chosen);
        file = chosen;
        // Replaces the first text with the name and the person count, for example a file with 12
        // people gives two lines, the name and then Персонал: 12.
        fileInfo.setText(String.format("Файл: %s\nПерсонал: %s",
                file.getName(),
                people.getPersonList().size()));
    }

    /**
     * The button sits in mainPane, which is disabled while requests are pending, so a second load
     * cannot start until the overlay clears. With an empty person list nothing is sent and the
     * overlay never appears.
     */
    private void loadButtonOnAction(ActionEvent event) {
        if (file == null) {
            return;
        }
        departLoadCount = 0;
        personLoadCount = 0;
        // Requests run concurrently with no ordering; the counter counts successes.
        people.getPersonList().forEach(p -> personLoad(oid, p));
    }

    /**
     * The view must already be in a scene, because the dialog is owned by its window; the chooser
     * returns null on cancel.
     */
    private File getFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Open File");
        return chooser.showOpenDialog(getScene().getWindow());
    }

    /**
     * Parse errors surface as the RuntimeException thrown by XmlHelper.
     */
    private People readFile(File file)  {
        return XmlHelper.getObjectFromFile(People.class, file);
    }

    /**
     * The forEach runs on the JavaFX thread and replies are handled by later runLater tasks, so
     * every increment for one click happens before any decrement. For example, with 3 people
     * pendingCount reaches 3; if 2 calls succeed and 1 fails, the label ends at 2, one alert
     * appears, and the overlay hides at 0.
     */
    private void personLoad(String oid, Person person) {
        showWaitingControl();
        pendingCount++;
        service.loadPerson(oid, person)
                .thenAccept(v -> Platform.runLater(this::setPersonLoadCountLabel))
                .exceptionally(this::handleException);
    }

    /**
     * Runs on the JavaFX thread via runLater, so the label update and counters need no locking.
     */
    private void setPersonLoadCountLabel () {
        // Only a successful reply is counted; the last reply to arrive hides the overlay.
        personLoadCount++;
        personCountLabel.setText(Integer.toString(personLoadCount));
        if (--pendingCount == 0) hideWaitingControl();
    }
}
