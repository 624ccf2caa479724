/*
 * Builds the fixed-layout login form and acts as the AuthView for its own AuthSceneController.
 * Button clicks and key presses in the password field go to the controller. The controller reads
 * the typed credentials back through the getters and drives the form through showWaiting,
 * hideWaiting, setErrorMessage and close. Closing with a user shuts the login stage and opens a
 * new maximised main window, whose scene MainManager builds for that user.
 */
package su.veltatec.mis.client.authentication;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import su.veltatec.mis.client.main.MainManager;
import su.veltatec.mis.client.main.model.User;

class AuthScene extends AnchorPane implements AuthView
{
    /**
     * This is initialised before the constructor body runs, so the controller gets this view
     * before initControls has created any control. The controller only stores the view at that
     * point and uses it later from event handlers.
     */
    private final AuthSceneController controller = new AuthSceneController(this);
    private final Stage stage;
    private TextField userNameTextField;
    private PasswordField passwordField;
    private Label errorLabel;
    private Consumer<Object> callback;
    /**
     * Set by close to the user returned by the login request, or to null.
     */
    public User user;
    private HBox waitControlBox;
    private VBox authInfoContainer;
    private Button closeButton;
    private Button loginButton;

    AuthScene(Stage stage){
        this.stage=stage;
        initControls();
    }

    AuthSceneController getController() {
        return controller;
    }

    private void initControls() {
        // Задает иконку приложения при авторизации
        stage.getIcons().add(new Image("/ui/icons/app_main.png"));
        // Создание кольца загрузки
        var waitControl = new ProgressIndicator();
        // Indeterminate means it spins without a percentage, because the login request reports no
        // progress.
        waitControl.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        waitControl.setPrefSize(50.0, 50.0);
        // Создание горизонтального блока(ящика) для кольца
        waitControlBox = new HBox(waitControl);
        waitControlBox.setAlignment(Pos.CENTER);
        waitControlBox.setSpacing(10);
        waitControlBox.setPadding(new Insets(5.0));
        // Добавление элемента к анкер панели
        getChildren().add(waitControlBox);
        // Hidden until showWaiting makes it visible while the form is disabled.
        waitControlBox.setVisible(false);
        // Left 280 and top 200 place the spinner near the centre of the 640 by 480 login window.
        AnchorPane.setLeftAnchor(waitControlBox, 280.0);
        AnchorPane.setTopAnchor(waitControlBox, 200.0);
        // Добавление заднего фона для окна авторизации
        setBackground(new Background(new BackgroundFill(
                Color.WHITE,
                CornerRadii.EMPTY,
                Insets.EMPTY
        )));
        // Добавление кнопки "Закрыть" для возможности быстрого закрытия окна
        closeButton = new Button("Закрыть");
        closeButton.setPrefWidth(100.0);
        closeButton.setPrefHeight(25);
        // Routed to the controller, which exits the whole JavaFX application rather than just this
        // window.
        closeButton.setOnAction(controller::closeClick);
        AnchorPane.setRightAnchor(closeButton, 10.0);
        AnchorPane.setBottomAnchor(closeButton, 10.0);
        // Добавление кнопки "Вход" для авторизации
        loginButton = new Button("Войти");
        loginButton.setPrefWidth(100.0);
        loginButton.setPrefHeight(25);
        loginButton.setOnAction(controller::loginClick);
        // Right anchor 120 is the close button's 10 pixel margin plus its 100 pixel width plus a
        // 10 pixel gap, so the two buttons sit side by side at the bottom right.
        AnchorPane.setRightAnchor(loginButton, 120.0);
        AnchorPane.setBottomAnchor(loginButton, 10.0);
        // Добавление главного лого в верхней левой части окна авторизации
        var loginTitleImageView = new ImageView("/ui/images/login_title.png");
        AnchorPane.setLeftAnchor(loginTitleImageView, 21.0);
        AnchorPane.setTopAnchor(loginTitleImageView, 21.0);
        // Добавление минилого
        var miniLogoImageView = new ImageView("/ui/images/logo_mini.png");
        AnchorPane.setLeftAnchor(miniLogoImageView, 21.0);
        AnchorPane.setBottomAnchor(miniLogoImageView, 15.0);
        // Создание метки с версией приложения
        var versionLabel = new Label(String.format("(Квазар, версия %s)", "4.0.0.0"));
        versionLabel.textFillProperty().set(Color.DIMGRAY);
        AnchorPane.setTopAnchor(versionLabel, 5.0);
        AnchorPane.setRightAnchor(versionLabel, 10.0);
        // Создание метки серверов
        var serverLabel = new Label("Сервер:");
        // Создание комбобокса с адресом сервера, выбор отключен
        var serverComboBox = new ComboBox();
        serverComboBox.setMaxWidth(Double.MAX_VALUE);
        serverComboBox.setDisable(true);
        serverComboBox.setValue(System.getProperty("server"));
        // Создание метки Имени пользователя
        var userNameLabel = new Label("Имя пользователя:");
        // Создание блока для ввода имени пользователя
        userNameTextField = new TextField();
        // Создание метки
        var passwordLabel = new Label("Пароль:");
        // Создание поля ввода пароля
        passwordField = new PasswordField();
        // Only the password field listens for keys, and the controller ignores every key except
        // Enter, so pressing Enter there submits the same way as the login button.
        passwordField.setOnKeyPressed(controller::enterOnKeyPressed);
        // Метка вывода ошибки при авторизации
        errorLabel = new Label("");
        errorLabel.setTextFill(Color.RED);
        // Создание вертикального контейнера для авторизации
        authInfoContainer = new VBox(5, serverLabel, serverComboBox, userNameLabel, userNameTextField, passwordLabel,
                passwordField, errorLabel);
        authInfoContainer.setPrefWidth(275.0);
        AnchorPane.setTopAnchor(authInfoContainer, 110.0);
        AnchorPane.setLeftAnchor(authInfoContainer, 40.0);
        // Добавление контейнеров, блоков и кнопок
        getChildren().addAll(closeButton, loginButton, versionLabel, authInfoContainer, loginTitleImageView,
                miniLogoImageView);
    }
    @Override
    public String getUsername()
    {
        // Returned as typed; the controller builds AuthUserInfo from it inside a block that turns
        // a ValidateException into an error message.
        return userNameTextField.getText();
    }

    @Override
    public String getPassword()
    {
        return passwordField.getText();
    }

    @Override
    public void startAsync()
    {

    }

    @Override
    public void stopAsync()
    {

    }

    @Override
    public void setErrorMessage(String message)
    {
        errorLabel.setText(message);
    }

    @Override
    public void cleanError()
    {
        errorLabel.setText("");
    }

    @Override
    public void close(User user) {
        // Stored before the stage is closed, so the field already holds the result when the login
        // window disappears.
        this.user = user;
        exit();
        // A null user only closes the login stage; the main window opens only for a non-null user.
        if (user != null) {
            var mainManager = new MainManager();
            // A new Stage is used for the main window instead of the login stage, which was set up
            // as a fixed, non-resizable 640 by 480 window.
            var primaryStage = new Stage();
            primaryStage.setTitle("Квазар");
            primaryStage.getIcons().add(new Image("/ui/icons/app_main.png"));
            primaryStage.setScene(mainManager.getScene(user));
            primaryStage.centerOnScreen();
            primaryStage.setMaximized(true);
            primaryStage.show();
        }
    }

    /**
     * Stores the handler that AuthenticationManager registers in the callback field.
     */
    void onClose(Consumer<Object> handler) {
        callback = handler;
    }

    @Override
    public void exit()
    {
        // Closes the stage passed to the constructor, which App's start supplies as the primary
        // stage.
        stage.close();
    }

    @Override
    public void showWaiting() {
        // Disables the inputs, blurs them with radius 7 and disables both buttons, so a second
        // login cannot start while a request is pending; hideWaiting reverses each step.
        authInfoContainer.setDisable(true);
        authInfoContainer.setEffect(new GaussianBlur(7));
        closeButton.setDisable(true);
        loginButton.setDisable(true);
        waitControlBox.setVisible(true);
    }

    @Override
    public void hideWaiting() {
        authInfoContainer.setDisable(false);
        // Setting the effect to null removes the blur.
        authInfoContainer.setEffect(null);
        closeButton.setDisable(false);
        loginButton.setDisable(false);
        waitControlBox.setVisible(false);
    }
}
