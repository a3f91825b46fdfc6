/*
 * Runs the installer window. Install disables the controls and runs SelfInstallService.install on
 * a daemon thread, sending its progress messages to the status label. On success it records a
 * history entry, starts the installed copy and ends the process; on failure it re-enables the
 * controls and shows the error. Cancel exits at once. The header works as a drag handle: a press
 * stores the window-to-pointer offset in dragX/dragY, and each drag applies that offset again.
 */
package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.service.HistoryService;
import gt.asistec.toolbox.service.SelfInstallService;
import gt.asistec.toolbox.util.PlatformUtil;

import java.nio.file.Path;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Controlador del modo instalador del JAR autocontenido: instala el ToolBox en la
 * carpeta de la app, opcionalmente activa el auto-inicio y lo lanza en la bandeja.
 *
 * <p>La ventana se arrastra desde la cabecera.
 */
public class InstallerController {

    @FXML private HBox          header;
    @FXML private Label         lblDest;
    @FXML private Label         lblStatus;
    @FXML private CheckBox      chkAutoStart;
    @FXML private ProgressBar   progress;
    @FXML private Button        btnInstall;
    @FXML private Button        btnCancel;

    /**
     * Offset from the pointer's screen position to the stage's top-left corner at press time. For
     * example, a stage at x=100 pressed at screen x=130 gives dragX=-30, so dragging to x=200 puts
     * the stage at 170.
     */
    private double dragX, dragY;

    @FXML
    public void initialize() {
        lblDest.setText(PlatformUtil.getInstallDir().toString());
        // On Windows the checkbox keeps its FXML text; on other systems the text names the current
        // OS.
        if (PlatformUtil.CURRENT != PlatformUtil.OS.WINDOWS) {
            chkAutoStart.setText("Iniciar automáticamente con " + PlatformUtil.osDisplayName());
        }
        header.setOnMousePressed(e -> { Stage s = stage(); dragX = s.getX() - e.getScreenX(); dragY = s.getY() - e.getScreenY(); });
        header.setOnMouseDragged(e -> { Stage s = stage(); s.setX(e.getScreenX() + dragX); s.setY(e.getScreenY() + dragY); });
    }

    @FXML
    private void onInstall() {
        // The checkbox is read here on the FX thread because call() runs on the worker thread.
        boolean autoStart = chkAutoStart.isSelected();
        setBusy(true);
        Task<Path> task = new Task<>() {
            @Override
            protected Path call() throws Exception {
                // The status callback fires on the worker thread, so each message goes through
                // Platform.runLater before it touches the label.
                return SelfInstallService.install(autoStart,
                        msg -> Platform.runLater(() -> lblStatus.setText(msg)));
            }
        };
        // Runs on the FX thread. Busy mode is never turned off here because the handler ends the
        // JVM.
        task.setOnSucceeded(ev -> {
            HistoryService.record("asistec-toolbox", "AsisTec ToolBox",
                    "INSTALL", AppConfig.TOOLBOX_VERSION, true, null);
            // If launching the installed copy fails, the exception is swallowed and the process
            // still exits.
            try {
                SelfInstallService.launchInstalled(task.getValue());
            } catch (Exception ignored) {
            }
            lblStatus.setText("¡Listo! AsisTec ToolBox está corriendo en la bandeja.");
            // Platform.exit stops the FX toolkit, and System.exit(0) then ends the JVM.
            Platform.exit();
            System.exit(0);
        });
        task.setOnFailed(ev -> {
            setBusy(false);
            Throwable ex = task.getException();
            // Falls back to a generic text when there is no exception or its message is null.
            String msg = ex != null && ex.getMessage() != null ? ex.getMessage() : "Error desconocido";
            HistoryService.record("asistec-toolbox", "AsisTec ToolBox",
                    "INSTALL", null, false, msg);
            // The contains check keeps the style class from being added twice; setBusy(true)
            // removes it on a retry.
            if (!lblStatus.getStyleClass().contains("login-error")) lblStatus.getStyleClass().add("login-error");
            lblStatus.setText("No se pudo instalar: " + msg);
        });
        Thread t = new Thread(task, "self-install");
        // Daemon, so an unfinished install thread cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @FXML
    private void onCancel() {
        Platform.exit();
        System.exit(0);
    }

    /**
     * Setting managed along with visible lets the hidden bar take no layout space. When busy is
     * false, the label text and style are left alone so the failure handler can set them.
     */
    private void setBusy(boolean busy) {
        btnInstall.setDisable(busy);
        btnCancel.setDisable(busy);
        chkAutoStart.setDisable(busy);
        progress.setVisible(busy);
        progress.setManaged(busy);
        if (busy) {
            progress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
            lblStatus.getStyleClass().remove("login-error");
            lblStatus.setText("Instalando...");
        }
    }

    private Stage stage() {
        // Only works once the label's scene is attached to a window.
        return (Stage) lblStatus.getScene().getWindow();
    }
}
