/*
 * A JavaFX screen where the user picks an XML file, which is parsed into a list of MO records and
 * then sent to the loading service as each MO, its departments and its persons. Parsing runs on
 * the FX thread when a file is chosen. Each send returns a future whose completion is passed back
 * with Platform.runLater to update a counter label. The shared pendingCount ties the sends
 * together: it rises for each request and falls for each reply or error, and the disabled, blurred
 * form with its spinner is restored only when the count reaches zero.
 */
package su.veltatec.mis.plugins.desk.loader;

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
import su.veltatec.mis.plugins.desk.loader.model.Depart;
import su.veltatec.mis.plugins.desk.loader.model.MO;
import su.veltatec.mis.plugins.desk.loader.model.MOList;
import su.veltatec.mis.plugins.desk.loader.model.Person;
import su.veltatec.mis.plugins.desk.loader.service.DictLoaderService;

public class LoaderView extends StackPane {


    private final DictLoaderService service;
    private XmlHelper xmlHelper;

    private Label fileInfo;
    private Label departCountLabel;
    private Label personCountLabel;

    private HBox waitControlBox;
    private BorderPane mainPane;

    /**
     * Non-null only after a successful parse, and it gates the load button.
     */
    private File file;
    /**
     * The parsed content of file, which the load handler walks.
     */
    private MOList fileMoList;
    /**
     * Reset on each load click and raised on the FX thread once per confirmed reply.
     */
    private int departLoadCount;
    private int personLoadCount;
    // Requests sent and not yet answered; the spinner stays until it is back to 0.
    private int pendingCount;

    public LoaderView(AppContext context) {
        initControls();
        // The context argument is not kept, so the service and the controls hold all of this
        // view's state.
        service = new DictLoaderService();
    }

    private void initControls() {
        mainPane = new BorderPane();
        this.getChildren().add(mainPane);
        ProgressIndicator waitControl = new ProgressIndicator();
        waitControl.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        waitControl.setPrefSize(50, 50);
        waitControlBox = new HBox(waitControl);
        waitControlBox.setAlignment(Pos.CENTER);
        waitControlBox.setSpacing(10);
        waitControlBox.setPadding(new Insets(5));
        // It is added after mainPane so the StackPane draws it on top, and it stays hidden until a
        // request is in flight.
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
        Label departLabel = new Label("Подразделения:");
        departCountLabel = new Label();
        Label personLabel = new Label("Персонал:");
        personCountLabel = new Label();
        // The caption goes in before countHBox, which joins later together with the button, so the
        // order is file row, caption, counts, button.
        vBox.getChildren().add(countNameLabel);
        countHBox.getChildren().addAll(departLabel, departCountLabel, personLabel, personCountLabel);

        Button loadButton = new Button("Загрузить");
        loadButton.setOnAction(this::loadButtonOnAction);
        vBox.getChildren().addAll(countHBox, loadButton);
        mainPane.setCenter(vBox);
    }

    public void showWaitingControl() {
        // Disabling the form blocks further clicks while requests run, and the blur marks the form
        // as busy.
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
     * Used as the exceptionally handler, so it runs on whatever thread failed the future. The
     * dialog is therefore pushed to the FX thread. Returning null completes the recovered stage
     * with no value.
     */
    public Void handleException(Throwable exception) {
        Platform.runLater(() -> {
            showErrorMessage(exception.getMessage(), null);
        });
        return null;
    }

    /**
     * Only the first argument reaches the dialog as its text; the spinner is hidden after the
     * modal alert is closed, once no other request is pending.
     */
    private void showErrorMessage(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Квазар");
        alert.setHeaderText(null);
        alert.setContentText(title);
        alert.showAndWait();
        if (--pendingCount == 0) hideWaitingControl();
    }

    private void openFileButtonOnAction(ActionEvent event) {
        File chosen = getFile();
        // Null means the dialog was cancelled, and the previous file and parse are kept.
        if (chosen == null) return;
        // The file is kept only once it has parsed, so after a file that fails to parse the load
        // sends nothing.
        file = null;
        fileInfo.setText(String.format("Файл: %s", chosen.getName()));

        // If parsing throws, the RuntimeException leaves this handler, the label shows only the
        // file name, and file stays null.
        fileMoList = readFile(chosen);
        file = chosen;
        // For example, two MOs with 3 and 4 departments and with 10 and 5 persons give MO 2,
        // departments 7 and persons 15.
        fileInfo.setText(String.format("Файл: %s\nМО: %s\nПодразделения: %s\nПерсонал: %s",
                file.getName(),
                fileMoList.getMoList().size(),
                fileMoList.getMoList().stream().flatMap(o -> o.getDepartList().stream()).count(),
                fileMoList.getMoList().stream().flatMap(o -> o.getPersonList().stream()).count()
        ));
    }

    private void loadButtonOnAction(ActionEvent event) {
        if (file == null) return;

        // Only the display counters restart here, and they count replies rather than requests.
        departLoadCount = 0;
        personLoadCount = 0;
        // Each MO is sent before its own departments and persons, but no request waits for
        // another, so replies can arrive in any order.
        for (MO mo : fileMoList.getMoList()) {
            moLoad(mo);
            String ogrn = mo.getOgrn();
            // Each department and person is sent with the ogrn of the MO that contains it.
            mo.getDepartList().forEach(d -> departLoad(ogrn, d));
            mo.getPersonList().forEach(p -> personLoad(ogrn, p));
        }

    }

    private File getFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Open File");
        // The view must already be in a window, because that window owns the dialog.
        return chooser.showOpenDialog(getScene().getWindow());
    }

    private MOList readFile(File file) {
        // Any JAXB or I/O failure reaches the caller wrapped in a RuntimeException.
        return XmlHelper.getObjectFromFile(MOList.class, file);
    }

    private void departLoad(String ogrn, Depart depart) {
        showWaitingControl();
        // The count is raised on the FX thread before the request goes out, and the reply is only
        // handled by a later runLater task. So the decrement can never run before this increment.
        pendingCount++;
        service.loadDepart(ogrn, depart)
                .thenAccept(v -> {
                    Platform.runLater(() -> {
                        setDepartLoadCountLabel();
                    });
                }).exceptionally(this::handleException);
    }

    private void setDepartLoadCountLabel() {
        // Counts confirmed requests only; the last reply to arrive hides the spinner.
        departLoadCount++;
        departCountLabel.setText(Integer.toString(departLoadCount));
        if (--pendingCount == 0) hideWaitingControl();
    }

    private void personLoad(String ogrn, Person person) {
        showWaitingControl();
        pendingCount++;
        service.loadPerson(ogrn, person)
                .thenAccept(v -> {
                    Platform.runLater(() -> {
                        setPersonLoadCountLabel();
                    });
                }).exceptionally(this::handleException);
    }

    private void setPersonLoadCountLabel() {
        // Same bookkeeping as the department counter, applied to persons.
        personLoadCount++;
        personCountLabel.setText(Integer.toString(personLoadCount));
        if (--pendingCount == 0) hideWaitingControl();
    }

    private void moLoad(MO mo) {
        // MO requests are counted as well, so the spinner also waits for MO replies.
        pendingCount++;
        service.loadMO(mo).thenAccept(v -> {
            // MO loads are not counted; the last reply to arrive hides the spinner.
            Platform.runLater(() -> {
                if (--pendingCount == 0) hideWaitingControl();
            });
        }).exceptionally(this::handleException);
    }


}
