/*
 * Controls the tray popup. It shows the login state, lists the catalog with buttons for each app,
 * lists pending updates, and starts the chosen actions. Each slow step (login, catalog load,
 * install, launch, uninstall, update check) runs on its own daemon thread and returns to the
 * JavaFX thread through Platform.runLater before touching any control. The catalog comes from the
 * server when a session exists and falls back to the mock list on an expired session or an error.
 * After actions that change what is installed, the catalog reloads, and a counter ensures only the
 * most recent load is drawn.
 */
package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.service.AppRegistryService;
import gt.asistec.toolbox.service.AppUpdateExecutor;
import gt.asistec.toolbox.service.AuthService;
import gt.asistec.toolbox.service.DependencyResolver;
import gt.asistec.toolbox.service.DownloadService;
import gt.asistec.toolbox.service.InstallerService;
import gt.asistec.toolbox.service.UpdateService;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.ThemeAccent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controlador del popup de la bandeja: inicio de sesión, catálogo de apps con la acción
 * de cada una (instalar, abrir, actualizar, desinstalar), la pestaña Actualizaciones
 * con lo pendiente, "Buscar actualizaciones" y la Configuración.
 *
 * <p>El catálogo se vuelve a cargar cada vez que se abre el popup ({@link #onPopupShown}):
 * el del servidor con sesión, el mock sin ella.
 */
public class PopupController {

    /** Acciones que ofrece una fila del catálogo. */
    enum Accion { INSTALAR, ACTUALIZAR, ABRIR, DESINSTALAR }

    @FXML private VBox          popupRoot;
    @FXML private Label         lblUser;
    @FXML private VBox          loginBox;
    @FXML private TextField     txtEmail;
    @FXML private PasswordField txtPassword;
    @FXML private Button        btnLogin;
    @FXML private Label         lblLoginError;
    @FXML private VBox          appsList;
    @FXML private Tab           tabUpdates;
    @FXML private VBox          updatesList;
    @FXML private Label         lblStatus;

    /**
     * A single registry instance serves every catalog load.
     */
    private final AppRegistryService registry = new AppRegistryService();
    /** Solo se pinta la carga más reciente (dos aperturas seguidas no se pisan). */
    private final AtomicInteger carga = new AtomicInteger();
    /**
     * Null until TrayService sets it; the check-updates button does nothing while it is null.
     */
    private Runnable onCheckUpdates;

    /** Lo que corre "Buscar actualizaciones" (lo entrega TrayService). */
    public void setOnCheckUpdates(Runnable r) { this.onCheckUpdates = r; }

    @FXML
    public void initialize() {
        // Only the session display is set up here; the catalog waits for onPopupShown or a
        // successful login.
        mostrarSesion();
    }

    /** Cada vez que se abre el popup: sesión y catálogo al día. */
    public void onPopupShown() {
        mostrarSesion();
        cargar();
    }

    /**
     * Acciones de una fila según el estado de la app: sin instalar, Instalar; instalada,
     * Abrir y Desinstalar, más Actualizar si hay versión nueva. Las utilidades (librerías
     * y runtimes) no se abren ni se actualizan sueltas (las sincroniza el chequeo), y el
     * propio ToolBox no se gestiona desde aquí.
     */
    static List<Accion> acciones(AppInfo app) {
        List<Accion> r = new ArrayList<>();
        // The toolbox's own entry gets no actions; pintar also skips its row entirely.
        if ("asistec-toolbox".equals(app.id)) return r;
        // An app that is not installed gets only Instalar, even if it is a utility.
        if (!app.isInstalled()) { r.add(Accion.INSTALAR); return r; }
        if (!app.isUtility()) {
            if (app.hasUpdate()) r.add(Accion.ACTUALIZAR);
            r.add(Accion.ABRIR);
        }
        // Every installed app can be uninstalled, utilities included. Example: an installed
        // non-utility app with an update gives [ACTUALIZAR, ABRIR, DESINSTALAR], which is also the
        // button order in its row.
        r.add(Accion.DESINSTALAR);
        return r;
    }

    /* ---- Sesión ---------------------------------------------------------- */

    private void mostrarSesion() {
        boolean sesion = AuthService.isLoggedIn();
        loginBox.setVisible(!sesion); loginBox.setManaged(!sesion);
        String nombre = sesion ? AuthService.userName() : null;
        // With a session but no stored user name, a generic "Sesión iniciada" label is shown.
        lblUser.setText(sesion ? (nombre != null ? nombre : "Sesión iniciada") : "Sin sesión");
    }

    @FXML
    private void onLogin() {
        String email = txtEmail.getText();
        String pwd = txtPassword.getText();
        // The button stays disabled until the worker reports back, so repeated clicks cannot start
        // logins in parallel.
        btnLogin.setDisable(true);
        lblLoginError.setVisible(false); lblLoginError.setManaged(false);
        Thread t = new Thread(() -> {
            // null = entró; si no, el mensaje del servidor.
            String err = AuthService.login(email, pwd);
            Platform.runLater(() -> {
                btnLogin.setDisable(false);
                // The password field is cleared on success and on failure alike.
                txtPassword.clear();
                if (err == null) {
                    mostrarSesion();
                    // A successful login reloads the catalog so the server's list replaces the
                    // mock one.
                    cargar();
                } else {
                    lblLoginError.setText(err);
                    lblLoginError.setVisible(true); lblLoginError.setManaged(true);
                }
            });
        }, "popup-login");
        t.setDaemon(true);
        t.start();
    }

    /* ---- Catálogo -------------------------------------------------------- */

    private void cargar() { cargar(null); }

    /** Carga el catálogo en un hilo aparte y lo pinta; {@code despues} queda en el estado si no hubo aviso. */
    private void cargar(String despues) {
        // Each load takes a new ticket, and a result whose ticket is no longer current is dropped
        // inside runLater. Example: load 1 starts, then load 2; if load 1 finishes last it sees 2
        // != 1 and draws nothing.
        int mia = carga.incrementAndGet();
        status("Cargando catálogo…");
        Thread t = new Thread(() -> {
            List<AppInfo> apps;
            String aviso = null;
            try {
                if (AuthService.isLoggedIn()) {
                    try {
                        apps = registry.loadFromServer();
                    } catch (AppRegistryService.SessionExpiredException expired) {
                        // La sesión ya no vale: se cierra y se muestra el catálogo sin sesión.
                        try { AuthService.logout(); } catch (Exception ignored) { }
                        apps = registry.loadFromMock();
                        aviso = expired.getMessage();
                    } catch (Exception netErr) {
                        // Any other server failure also falls back to the mock list with the error
                        // as the status, but the session is kept.
                        apps = registry.loadFromMock();
                        aviso = "Sin conexión con el servidor: " + netErr.getMessage();
                    }
                } else {
                    apps = registry.loadFromMock();
                }
            } catch (Exception e) {
                apps = List.of();
                aviso = "No se pudo cargar el catálogo: " + e.getMessage();
            }
            // Copied into effectively final locals so the runLater lambda can capture them.
            List<AppInfo> lista = apps;
            String msg = aviso;
            Platform.runLater(() -> {
                if (mia != carga.get()) return;
                // The session is shown again because the loader may have logged out on an expired
                // session.
                mostrarSesion();
                pintar(lista);
                // A load warning takes precedence over the caller's message; with neither, the
                // status line is cleared.
                status(msg != null ? msg : despues != null ? despues : "");
            });
        }, "popup-catalog");
        t.setDaemon(true);
        t.start();
    }

    private void pintar(List<AppInfo> apps) {
        appsList.getChildren().clear();
        updatesList.getChildren().clear();
        int pendientes = 0;
        // May be null when the update service is not running; filaPendiente handles that case.
        UpdateService svc = UpdateService.get();
        for (AppInfo app : apps) {
            // The toolbox itself is never listed or counted.
            if ("asistec-toolbox".equals(app.id)) continue;
            appsList.getChildren().add(fila(app));
            // Utilities with an update still get a catalog row but are neither counted nor listed
            // as pending.
            if (app.hasUpdate() && !app.isUtility()) {
                pendientes++;
                updatesList.getChildren().add(filaPendiente(app, svc));
            }
        }
        // This tests the whole input list, so a catalog containing only the toolbox shows neither
        // rows nor this message.
        if (apps.isEmpty()) appsList.getChildren().add(new Label("No hay apps en el catálogo."));
        if (pendientes == 0) updatesList.getChildren().add(new Label("Todo está al día."));
        // Example: three pending updates give the tab title "Actualizaciones (3)".
        tabUpdates.setText(pendientes == 0 ? "Actualizaciones" : "Actualizaciones (" + pendientes + ")");
    }

    private HBox fila(AppInfo app) {
        Label nombre = new Label(app.name != null ? app.name : app.id);
        nombre.setStyle("-fx-font-weight: bold;");
        // Installed apps show their version with a "v" prefix.
        String ver = app.isInstalled() ? "v" + app.installedVersion : "No instalada";
        Label detalle = new Label(app.isUtility() ? ver + " · componente" : ver);
        detalle.setStyle("-fx-text-fill: #666666;");
        VBox info = new VBox(2, nombre, detalle);
        Region hueco = new Region();
        HBox.setHgrow(hueco, Priority.ALWAYS);
        HBox row = new HBox(6, info, hueco);
        row.setAlignment(Pos.CENTER_LEFT);
        for (Accion a : acciones(app)) {
            Button b = switch (a) {
                case INSTALAR -> boton("Instalar", () -> instalar(app));
                case ACTUALIZAR -> boton("Actualizar", () -> actualizar(app));
                case ABRIR -> boton("Abrir", () -> abrir(app));
                case DESINSTALAR -> boton("Desinstalar", () -> desinstalar(app));
            };
            row.getChildren().add(b);
        }
        return row;
    }

    /** Fila de la pestaña Actualizaciones: versión pendiente, si ya está descargada y su último error. */
    private VBox filaPendiente(AppInfo app, UpdateService svc) {
        // Without a service there is no pending record: the version comes from the catalog and the
        // update is shown as not yet downloaded.
        UpdateService.Pendiente p = svc != null ? svc.pendiente(app.id) : null;
        // The service's pending version takes precedence over the catalog's update version.
        String version = p != null && p.version() != null ? p.version() : app.update.version;
        boolean lista = svc != null && svc.isUpdateReady(app.id);
        Label nombre = new Label((app.name != null ? app.name : app.id)
                + ": v" + app.installedVersion + " → v" + version);
        nombre.setStyle("-fx-font-weight: bold;");
        Label estado = new Label(lista ? "Descargada, lista para instalar" : "Pendiente de descarga");
        VBox box = new VBox(2, nombre, estado);
        if (p != null && p.error() != null) {
            Label err = new Label("Último error: " + p.error());
            err.setWrapText(true);
            err.setStyle("-fx-text-fill: #b00020;");
            box.getChildren().add(err);
        }
        return box;
    }

    private static Button boton(String texto, Runnable accion) {
        Button b = new Button(texto);
        b.setOnAction(e -> accion.run());
        return b;
    }

    /* ---- Acciones -------------------------------------------------------- */

    /**
     * Instalar en la ventana de acción: componentes requeridos, descarga del instalador
     * para este SO con progreso e instalación.
     */
    private void instalar(AppInfo app) {
        // The popup is hidden first so it does not cover the action window.
        ocultar();
        AppActionController win = AppActionController.openWindow();
        if (win == null) { status("No se pudo abrir la ventana de instalación."); return; }
        win.setApp(app);
        win.showProgress();
        win.phase("Preparando la instalación de " + app.name + "…");
        win.setProgress(-1);
        win.stats("");
        AppUpdateExecutor.ProgressSink sink = win.asProgressSink();
        Thread t = new Thread(() -> {
            Path tmp = null;
            try {
                // Required components are handled before the download; the resolver reports its
                // steps as phases in the window.
                new DependencyResolver().ensure(app, false, sink::phase);
                Artifact art = app.installerFor(PlatformUtil.osKey());
                // A missing installer for this OS, or one without a URL, becomes an IOException
                // that the catch below shows as an install error.
                if (art == null || art.url == null || art.url.isBlank()) {
                    throw new IOException(app.name + " aún no tiene instalador para " + PlatformUtil.osDisplayName() + ".");
                }
                String archivo = DownloadService.fileName(art.url);
                // Each attempt uses a new temporary directory, which the finally block removes
                // whether the install succeeded or not.
                tmp = Files.createTempDirectory("asistec-dl-");
                Path file = AppUpdateExecutor.doDownload(art.url, art.sha256, art.signature, tmp.resolve(archivo),
                        "Descargando " + app.name + "…", sink,
                        new DownloadService.Telemetry(app.id, art.version, archivo));
                sink.phase("Instalando " + app.name + "…");
                sink.stats("");
                InstallerService.install(file, app.id, app.folderName(), app.isShared(), sink::progress);
                // Reloading after success makes the row switch from Instalar to the installed-app
                // buttons.
                Platform.runLater(() -> { win.finishOk(); cargar(); });
            } catch (Exception e) {
                // The retry callback calls instalar again, which opens a new window; no close
                // callback is given.
                Platform.runLater(() -> win.finishError("No se pudo instalar " + app.name + ": " + e.getMessage(),
                        () -> instalar(app), null));
            } finally {
                if (tmp != null) InstallerService.cleanup(tmp);
            }
        }, "popup-install");
        t.setDaemon(true);
        t.start();
    }

    /** Actualizar por la misma política de UpdateService (silenciosa si está cerrada, con aviso si está abierta). */
    private void actualizar(AppInfo app) {
        UpdateService svc = UpdateService.get();
        // With no running service, the popup stays open and only shows this message.
        if (svc == null) { status("El servicio de actualizaciones no está activo."); return; }
        ocultar();
        svc.actualizarAhora(app);
    }

    private void abrir(AppInfo app) {
        status("Abriendo " + app.name + "…");
        // Launches on a background thread without reloading the catalog; only the status line
        // changes.
        enSegundoPlano("popup-launch", () -> InstallerService.launch(app.id, InstallerService.loadManifest(app.id)),
                "Se abrió " + app.name + ".", "No se pudo abrir " + app.name + ": ", false);
    }

    private void desinstalar(AppInfo app) {
        status("Desinstalando " + app.name + "…");
        // With recargar true, the success or error text becomes the status after the reload,
        // unless the load itself produces a warning.
        enSegundoPlano("popup-uninstall", () -> InstallerService.uninstall(app.id),
                app.name + " se desinstaló.", "No se pudo desinstalar " + app.name + ": ", true);
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, which enSegundoPlano turns into its
     * error message.
     */
    private interface Trabajo { void run() throws Exception; }

    /** Corre {@code trabajo} fuera del hilo de la UI y deja el resultado en la línea de estado. */
    private void enSegundoPlano(String hilo, Trabajo trabajo, String ok, String error, boolean recargar) {
        Thread t = new Thread(() -> {
            String msg;
            try {
                trabajo.run();
                msg = ok;
            } catch (Exception e) {
                // The shown text is the error prefix followed by the exception message, which can
                // be null and then appears as "null".
                msg = error + e.getMessage();
            }
            String m = msg;
            Platform.runLater(() -> {
                // When recargar is true the message goes to cargar as despues and appears once the
                // catalog reload finishes.
                if (recargar) cargar(m); else status(m);
            });
        }, hilo);
        t.setDaemon(true);
        t.start();
    }

    /* ---- Pie ------------------------------------------------------------- */

    @FXML
    private void onCheckUpdates() {
        // Does nothing until TrayService has supplied the callback.
        if (onCheckUpdates == null) return;
        status("Buscando actualizaciones…");
        // With a service present, checkNow().get() blocks the worker until the check finishes. The
        // ok message is null, so after a successful check the reload leaves the status empty
        // unless the load warns. Without a service, the supplied callback runs directly and the
        // status keeps the searching text.
        UpdateService svc = UpdateService.get();
        if (svc == null) { onCheckUpdates.run(); return; }
        // Al terminar la búsqueda se recarga como al abrir el popup.
        enSegundoPlano("popup-check", () -> svc.checkNow().get(), null,
                "No se pudo buscar actualizaciones: ", true);
    }

    /** Abre el modal de Configuración sobre el popup. */
    @FXML
    private void onSettings() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/gt/asistec/toolbox/fxml/settings.fxml"));
            Scene scene = new Scene((Parent) loader.load());
            ThemeAccent.apply(scene);
            Stage s = new Stage();
            // The owner is the popup's window, or no owner when the popup is not in a scene yet.
            s.initOwner(ventana());
            s.initModality(Modality.APPLICATION_MODAL);
            s.setTitle("Configuración — AsisTec ToolBox");
            s.setScene(scene);
            AppIcon.apply(s);
            s.show();
        } catch (Exception e) {
            status("No se pudo abrir la configuración: " + e.getMessage());
        }
    }

    /* ---- Auxiliares ------------------------------------------------------ */

    private void status(String text) { lblStatus.setText(text); }

    private Window ventana() {
        // Null until the root is attached to a scene and that scene to a window.
        return popupRoot.getScene() != null ? popupRoot.getScene().getWindow() : null;
    }

    /** Oculta el popup para que no tape la ventana de la acción. */
    private void ocultar() {
        // Does nothing when the popup has no window yet.
        Window w = ventana();
        if (w != null) w.hide();
    }
}
