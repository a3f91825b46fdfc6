/*
 * Backs the settings modal. initialize loads the current AppConfig values into the controls, hides
 * the macOS dock section on other systems, and locks the body behind a password banner when a
 * session exists. Unlocking checks the password on a daemon thread, then returns to the FX thread
 * to unlock the body or show the error. Each preference handler writes one AppConfig key and calls
 * save(), which persists the config and reports the result in the status label. Some handlers also
 * have side effects (startup registration, Dock sync, inventory report). Exiting the app goes
 * through AuthGate.confirm with AppLifecycle::exit as the action.
 */
package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.service.AuthService;
import gt.asistec.toolbox.service.InstallerService;
import gt.asistec.toolbox.service.InventoryService;
import gt.asistec.toolbox.service.StartupService;
import gt.asistec.toolbox.util.AppLifecycle;
import gt.asistec.toolbox.util.ClipboardUtil;
import gt.asistec.toolbox.util.DockMode;
import gt.asistec.toolbox.util.PlatformUtil;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Controlador del modal de Configuración. Con sesión iniciada, el acceso queda
 * bloqueado hasta escribir la contraseña de la cuenta AsisTec.
 *
 * <p>Las preferencias se guardan en {@link AppConfig} al cambiar. Salir de la app
 * también pide la contraseña ({@link #onExitSystem}).
 */
public class SettingsController {

    @FXML private CheckBox    chkAutoStart;
    @FXML private CheckBox    chkAutoUpdate;
    @FXML private CheckBox    chkSilentUpdate;
    @FXML private CheckBox    chkDock;
    @FXML private VBox        boxDock;          // sección macOS (se oculta si no aplica)
    @FXML private CheckBox    chkOcultarDock;
    @FXML private Label       lblOcultarDock;
    @FXML private TextField   txtServerUrl;
    @FXML private TextField   txtDeviceDesc;
    @FXML private Label       lblStatus;
    @FXML private VBox        lockBanner;
    @FXML private VBox        settingsBody;
    @FXML private PasswordField txtUnlock;
    @FXML private Button      btnUnlock;
    @FXML private Label       lblUnlockError;
    @FXML private ProgressBar progressUnlock;

    @FXML
    public void initialize() {
        // Estado inicial de las preferencias.
        if (chkAutoStart    != null) chkAutoStart.setSelected(AppConfig.autoStart());
        // Preference controls are null-checked one by one, so initialize copes with a layout that
        // lacks any of them.
        if (chkAutoUpdate   != null) chkAutoUpdate.setSelected(AppConfig.autoUpdate());
        if (chkSilentUpdate != null) chkSilentUpdate.setSelected(AppConfig.silentUpdate());

        boolean mac = PlatformUtil.CURRENT == PlatformUtil.OS.MAC;
        // Turning managed off makes the hidden section take no layout space.
        if (boxDock != null) { boxDock.setVisible(mac); boxDock.setManaged(mac); }
        if (chkDock != null) chkDock.setSelected(AppConfig.dockAdd());

        if (chkOcultarDock != null) {
            // When DockMode reports the fuse as tripped, the hide-Dock option is forced off in the
            // config and saved, and a note explains why.
            boolean salto = DockMode.fusibleActivado();
            if (salto) {
                // El ToolBox no llegó a arrancar con la opción activa: se desactiva
                // y se avisa al usuario.
                AppConfig.set("ocultarDock", false);
                // A failed save is ignored; the in-memory value stays false for this session.
                try { AppConfig.save(); } catch (Exception ignored) { /* best-effort */ }
                if (lblOcultarDock != null)
                    lblOcultarDock.setText("Se desactivó sola: el ToolBox no llegó a arrancar con esta opción. "
                            + "Si la marcás de nuevo se vuelve a intentar.");
            }
            // If the fuse tripped, the box shows unchecked; otherwise it mirrors
            // AppConfig.hideDock().
            chkOcultarDock.setSelected(!salto && AppConfig.hideDock());
        }

        if (txtServerUrl  != null) txtServerUrl.setText(AppConfig.serverUrl());
        if (txtDeviceDesc != null) txtDeviceDesc.setText(AppConfig.deviceDescription());

        // Acceso protegido por contraseña: se muestra bloqueado si la sesión ya existe.
        setLocked(AuthService.isLoggedIn());
    }

    /* ---- Acceso protegido por contraseña -------------------------------- */

    private void setLocked(boolean locked) {
        // The banner appears and the body is disabled together, so no setting can be changed while
        // locked.
        lockBanner.setVisible(locked); lockBanner.setManaged(locked);
        settingsBody.setDisable(locked);
        // The focus request is deferred to a later FX pulse, because during initialize the field
        // may not be in a showing window yet.
        if (locked) Platform.runLater(() -> txtUnlock.requestFocus());
    }

    /** Verifica la contraseña de la cuenta en un hilo aparte (no bloquea la UI). */
    @FXML
    private void onUnlock() {
        String pwd = txtUnlock.getText();
        // An empty password is rejected before any thread is started.
        if (pwd == null || pwd.isEmpty()) { showUnlockError("Ingresa tu contraseña."); return; }
        setUnlockBusy(true);
        Thread t = new Thread(() -> {
            // A null result means the password was accepted; any other value is an error text
            // shown as-is.
            String err = AuthService.verifyPassword(pwd);
            // Both outcomes update controls, so they are sent back to the FX thread.
            Platform.runLater(() -> {
                if (err == null) {
                    txtUnlock.clear();
                    setUnlockBusy(false);
                    setLocked(false);
                    showStatus("Configuración desbloqueada");
                } else {
                    setUnlockBusy(false);
                    showUnlockError(err);
                    // The field is cleared on both paths, so the typed password does not stay on
                    // screen.
                    txtUnlock.clear();
                    txtUnlock.requestFocus();
                }
            });
        }, "settings-unlock");
        // Daemon, so a pending verification never holds the JVM open.
        t.setDaemon(true);
        t.start();
    }

    @FXML
    private void onPasteUnlock() {
        String clip = ClipboardUtil.readText();
        // Pastes the trimmed clipboard text and puts the caret at its end; a null clipboard leaves
        // the field unchanged.
        if (clip != null) { txtUnlock.setText(clip.trim()); txtUnlock.positionCaret(txtUnlock.getText().length()); }
    }

    private void setUnlockBusy(boolean busy) {
        btnUnlock.setDisable(busy);
        txtUnlock.setDisable(busy);
        progressUnlock.setVisible(busy);
        progressUnlock.setManaged(busy);
        // A new attempt hides the old error, which otherwise stays visible.
        if (busy) { lblUnlockError.setVisible(false); lblUnlockError.setManaged(false); }
    }

    private void showUnlockError(String msg) {
        lblUnlockError.setText(msg);
        lblUnlockError.setVisible(true);
        lblUnlockError.setManaged(true);
    }

    /* ---- Handlers -------------------------------------------------------- */

    @FXML
    private void onAutoStartChanged() {
        boolean enable = chkAutoStart.isSelected();
        try {
            // Startup registration is applied directly, not through AppConfig.set. If it throws,
            // the checkbox is set back so it shows the unchanged state.
            if (enable) StartupService.enable(); else StartupService.disable();
            showStatus(enable ? "Auto-inicio activado" : "Auto-inicio desactivado");
        } catch (Exception e) {
            chkAutoStart.setSelected(!enable);
            showStatus("Error: " + e.getMessage());
        }
    }

    @FXML
    private void onAutoUpdateChanged() {
        AppConfig.set("autoUpdate", chkAutoUpdate.isSelected());
        save();
    }

    @FXML
    private void onSilentUpdateChanged() {
        AppConfig.set("silentUpdate", chkSilentUpdate.isSelected());
        save();
    }

    @FXML
    private void onDockChanged() {
        boolean on = chkDock.isSelected();
        // The flag is persisted first; the Dock sync then runs on a daemon thread so the UI does
        // not wait, and its result is never reported.
        AppConfig.set("dockAdd", on);
        save();
        // Aplicar ahora mismo al Dock (sin reinstalar).
        Thread t = new Thread(() -> InstallerService.syncMacDock(on), "mac-dock");
        t.setDaemon(true);
        t.start();
    }

    @FXML
    private void onOcultarDockChanged() {
        AppConfig.set("ocultarDock", chkOcultarDock.isSelected());
        // Un cambio manual rearma el fusible para volver a probar.
        DockMode.reiniciarFusible();
        save();
        // This message replaces the "Guardado" from save(), since the change only takes effect
        // after a restart.
        showStatus(chkOcultarDock.isSelected()
                ? "Reiniciá el ToolBox para ocultar el ícono del Dock"
                : "Reiniciá el ToolBox para volver a mostrarlo");
    }

    @FXML
    private void onSaveServerUrl() {
        String url = txtServerUrl.getText().trim();
        if (url.isEmpty()) { showStatus("Ingresa una URL válida"); return; }
        // HTTPS is required unless AppConfig.isLoopbackHttp accepts the URL, so a plain http
        // address to a remote host is refused without saving.
        if (!url.startsWith("https://") && !AppConfig.isLoopbackHttp(url)) {
            showStatus("La URL del servidor debe usar HTTPS");
            return;
        }
        AppConfig.set("serverUrl", url);
        save();
    }

    @FXML
    private void onSaveDeviceDesc() {
        String desc = txtDeviceDesc.getText() != null ? txtDeviceDesc.getText().trim() : "";
        // Longer input is cut to its first 150 characters; for example, 200 characters keep only
        // the first 150.
        if (desc.length() > 150) desc = desc.substring(0, 150); // descripción corta
        // The inventory report below runs whether or not the save succeeds.
        AppConfig.set("deviceDescription", desc);
        save();
        // Reportar el inventario con la nueva descripción.
        InventoryService.reportAsync();
    }

    /** Cierra el modal sin tocar nada. */
    @FXML
    private void onClose() {
        ((Stage) lblStatus.getScene().getWindow()).close();
    }

    /** Salir del sistema: pide la contraseña de la cuenta antes de cerrar la app. */
    @FXML
    private void onExitSystem() {
        // AppLifecycle::exit is passed as the action, so the app only exits if AuthGate confirms
        // with the password.
        AuthGate.confirm("Cerrar el ToolBox",
                "Para cerrar AsisTec ToolBox por completo necesitas la contraseña de tu cuenta AsisTec.",
                "Cerrar el ToolBox", AppLifecycle::exit);
    }

    /**
     * Save errors are shown in the status label instead of being thrown, so handlers never see
     * them.
     */
    private void save() {
        try {
            AppConfig.save();
            showStatus("Guardado");
        } catch (Exception e) {
            showStatus("Error al guardar: " + e.getMessage());
        }
    }

    private void showStatus(String text) {
        lblStatus.setText(text);
    }
}
