/*
 * Asks the user to confirm a sensitive action before running it. Without a session it shows a
 * plain confirmation alert. With a session it builds a modal password dialog; AuthService checks
 * the password on a background thread, and the action runs on the JavaFX thread only when that
 * check returns no error.
 */
package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.service.AuthService;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.ThemeAccent;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Confirmación de una acción sensible. Con sesión iniciada pide la contraseña de la
 * cuenta AsisTec (verificada contra el servidor); sin sesión basta con confirmar.
 */
public final class AuthGate {
    private AuthGate() {}

    /** Pide la confirmación (hilo de JavaFX) y, si se da, corre {@code action}. */
    public static void confirm(String title, String message, String confirmLabel, Runnable action) {
        // Without a session, the action runs only when the confirm button is pressed; Cancel or
        // closing the alert does nothing.
        if (!AuthService.isLoggedIn()) {
            ButtonType ok = new ButtonType(confirmLabel, ButtonBar.ButtonData.OK_DONE);
            Alert a = new Alert(Alert.AlertType.CONFIRMATION, message, ok,
                    new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE));
            a.setTitle(title);
            a.setHeaderText(null);
            // showAndWait blocks until the alert closes; the filter drops every result except the
            // confirm button.
            a.showAndWait().filter(ok::equals).ifPresent(b -> action.run());
            return;
        }

        Label lblMsg = new Label(message);
        lblMsg.setWrapText(true);
        PasswordField txt = new PasswordField();
        txt.setPromptText("Contraseña");
        Label lblError = new Label();
        lblError.setStyle("-fx-text-fill: #b00020;");
        lblError.setWrapText(true);
        lblError.setVisible(false); lblError.setManaged(false);
        Button btnOk = new Button(confirmLabel);
        btnOk.setDefaultButton(true);
        Button btnCancel = new Button("Cancelar");
        btnCancel.setCancelButton(true);
        HBox botones = new HBox(8, btnCancel, btnOk);
        botones.setAlignment(Pos.CENTER_RIGHT);
        VBox root = new VBox(10, lblMsg, txt, lblError, botones);
        root.setPadding(new Insets(16));
        root.setPrefWidth(380);

        Stage s = new Stage();
        // Sobre la ventana que lo pidió (p. ej. la Configuración), no detrás del popup.
        Window.getWindows().stream().filter(Window::isFocused).findFirst().ifPresent(s::initOwner);
        s.initModality(Modality.APPLICATION_MODAL);
        s.setTitle(title);
        s.setResizable(false);
        Scene scene = new Scene(root);
        ThemeAccent.apply(scene);
        s.setScene(scene);
        AppIcon.apply(s);

        Runnable error = () -> { lblError.setVisible(true); lblError.setManaged(true); s.sizeToScene(); };
        btnCancel.setOnAction(e -> s.close());
        btnOk.setOnAction(e -> {
            String pwd = txt.getText();
            // An empty password is rejected here without a server call.
            if (pwd == null || pwd.isEmpty()) { lblError.setText("Ingresa tu contraseña."); error.run(); return; }
            // Both controls are disabled while the check runs, so this dialog cannot start a
            // second check at the same time.
            btnOk.setDisable(true);
            txt.setDisable(true);
            // Verificación contra el servidor fuera del hilo de la UI.
            Thread t = new Thread(() -> {
                // Returns null on success or an error message to show in the dialog.
                String err = AuthService.verifyPassword(pwd);
                Platform.runLater(() -> {
                    btnOk.setDisable(false);
                    txt.setDisable(false);
                    // The field is cleared on both outcomes, so after a failure the password must
                    // be typed again.
                    txt.clear();
                    if (err == null) {
                        // The dialog closes before the action runs; closing it any other way
                        // (Cancel or the window button) never runs the action.
                        s.close();
                        action.run();
                    } else {
                        lblError.setText(err);
                        error.run();
                        txt.requestFocus();
                    }
                });
            }, "auth-gate");
            // A daemon thread, so a pending check does not keep the JVM alive at exit.
            t.setDaemon(true);
            t.start();
        });
        s.show();
        txt.requestFocus();
    }
}
