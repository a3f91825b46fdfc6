/*
 * Drives one JavaFX window for installing or updating a single app and shows exactly one of four
 * sections at a time: update prompt, progress, force-close question and final result. Callers
 * store a Runnable for each choice and call the section methods; the button handlers run those
 * stored Runnables. Hiding the window, whether by the user or by close(), sets the cancel flag
 * that worker threads read and runs the close callbacks. Workers report progress through
 * asProgressSink, which forwards every call to the JavaFX thread.
 */
package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.service.AppUpdateExecutor;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.ThemeAccent;

import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Ventana de acción sobre UNA app (instalar o actualizar): aviso de actualización con
 * sus dos botones, progreso con fase y estadísticas, cuenta regresiva del cierre de la
 * app, la pregunta esperar/forzar/posponer y el resultado. Cerrar la ventana cuenta
 * como cancelar ({@link #isCancelled}).
 *
 * <p>Los métodos de instancia se llaman en el hilo de JavaFX; {@link #asProgressSink}
 * y {@link #isCancelled} sirven desde cualquier hilo.
 */
public class AppActionController {

    @FXML private Label       lblApp;
    @FXML private VBox        promptBox;
    @FXML private Label       lblVersion;
    @FXML private Label       lblChangelog;
    @FXML private Label       lblRestart;
    @FXML private Button      btnPrimary;
    @FXML private Button      btnSecondary;
    @FXML private VBox        progressBox;
    @FXML private Label       lblPhase;
    @FXML private ProgressBar progress;
    @FXML private Label       lblStats;
    @FXML private Label       lblClosing;
    @FXML private VBox        forceBox;
    @FXML private Label       lblForce;
    @FXML private VBox        endBox;
    @FXML private Label       lblResult;
    @FXML private Button      btnRetry;

    /**
     * Assigned by openWindow right after loading; the methods that retitle or resize the window
     * assume it is set.
     */
    private Stage stage;
    /**
     * Volatile because it is written on the JavaFX thread and read by worker threads through
     * isCancelled. It is never reset, so once the window is hidden it stays cancelled.
     */
    private volatile boolean cancelled;
    private Runnable onHidden;
    private Runnable primary, secondary;
    private Runnable waitMore, force, postpone;
    /**
     * onCloseAfterError is set by finishError and cleared by onRetry, so a retry does not also
     * fire the close callback.
     */
    private Runnable retry, onCloseAfterError;
    private String appName = "";

    /** Abre la ventana (hilo de JavaFX). Devuelve null si no se pudo abrir. */
    public static AppActionController openWindow() {
        try {
            FXMLLoader loader = new FXMLLoader(AppActionController.class.getResource(
                    "/gt/asistec/toolbox/fxml/app-action.fxml"));
            // Any failure while loading the FXML or building the stage is caught below and
            // reported as null, so callers must check for it.
            Scene scene = new Scene((Parent) loader.load());
            ThemeAccent.apply(scene);
            AppActionController c = loader.getController();
            Stage s = new Stage();
            s.setTitle("AsisTec ToolBox");
            s.setScene(scene);
            AppIcon.apply(s);
            c.stage = s;
            // Registered before show(), so both a user close and a close() call pass through
            // hidden().
            s.setOnHidden(e -> c.hidden());
            s.show();
            s.toFront();
            return c;
        } catch (Exception e) {
            System.err.println("[ToolBox] no se pudo abrir la ventana de la app: " + e);
            return null;
        }
    }

    /** Cerrada por el usuario o por código: cancela lo que espere respuesta y avisa. */
    private void hidden() {
        // The flag is set before the callbacks run, so workers see cancellation even if a callback
        // throws.
        cancelled = true;
        if (onCloseAfterError != null) onCloseAfterError.run();
        if (onHidden != null) onHidden.run();
    }

    public void setApp(AppInfo app) {
        // Falls back to the id when the app has no display name.
        appName = app.name != null ? app.name : app.id;
        lblApp.setText(appName);
        stage.setTitle(appName + " — AsisTec ToolBox");
    }

    public void setOnHiddenCallback(Runnable r) { this.onHidden = r; }

    /** Aviso de versión nueva con dos botones; el secundario (posponer) cierra la ventana. */
    public void beginUpdatePrompt(String version, String changelog, String primaryLabel, Runnable primary,
                                  String secondaryLabel, Runnable secondary) {
        this.primary = primary;
        this.secondary = secondary;
        lblVersion.setText("Nueva versión disponible: v" + version);
        // Blank or null notes hide the label and remove it from layout (managed false), so it
        // leaves no empty gap.
        boolean hayNotas = changelog != null && !changelog.isBlank();
        lblChangelog.setText(hayNotas ? changelog : "");
        lblChangelog.setVisible(hayNotas); lblChangelog.setManaged(hayNotas);
        btnPrimary.setText(primaryLabel);
        btnSecondary.setText(secondaryLabel);
        show(promptBox);
    }

    public void showRestartWarning(String appName) {
        lblRestart.setText(appName + " está abierta: se cerrará para actualizar y se volverá a abrir al terminar."
                + " Guarda tu trabajo antes de continuar.");
        lblRestart.setVisible(true); lblRestart.setManaged(true);
        // Resizes the window so the newly shown warning fits.
        stage.sizeToScene();
    }

    public void showProgress() {
        // Hides the countdown line that showClosing may have turned on earlier.
        lblClosing.setVisible(false); lblClosing.setManaged(false);
        show(progressBox);
    }

    public void phase(String text) { lblPhase.setText(text); }

    /** 0..1; -1 = indeterminado. */
    public void setProgress(double fraction) {
        // Any negative value maps to the indeterminate bar; other values pass through unchanged.
        progress.setProgress(fraction < 0 ? ProgressBar.INDETERMINATE_PROGRESS : fraction);
    }

    public void stats(String text) { lblStats.setText(text); }

    public void finishOk() {
        lblResult.setText("Listo: " + appName + " quedó lista para usar.");
        lblResult.setStyle("-fx-text-fill: #1b7a2f;");
        btnRetry.setVisible(false); btnRetry.setManaged(false);
        show(endBox);
    }

    /** Error final; {@code retry} null = sin botón Reintentar; {@code onClose} corre al cerrar la ventana. */
    public void finishError(String message, Runnable retry, Runnable onClose) {
        this.retry = retry;
        this.onCloseAfterError = onClose;
        lblResult.setText(message);
        lblResult.setStyle("-fx-text-fill: #b00020;");
        // Visibility and managed are set together, so without a retry the button leaves no empty
        // space.
        btnRetry.setVisible(retry != null); btnRetry.setManaged(retry != null);
        show(endBox);
    }

    public void close() {
        if (stage != null) stage.hide();
    }

    /** Progreso desde hilos de trabajo: cada llamada se pasa al hilo de JavaFX. */
    public AppUpdateExecutor.ProgressSink asProgressSink() {
        // Each call posts its own runLater, so updates reach the JavaFX thread in order but may
        // lag behind the worker.
        return new AppUpdateExecutor.ProgressSink() {
            @Override public void phase(String p) { Platform.runLater(() -> AppActionController.this.phase(p)); }
            @Override public void progress(double f) { Platform.runLater(() -> setProgress(f)); }
            @Override public void stats(String s) { Platform.runLater(() -> AppActionController.this.stats(s)); }
        };
    }

    public void showClosing(String appName, String detail) {
        showProgress();
        // The detail is added after a space only when it is not blank; with a null detail the
        // phase reads just "Cerrando X…".
        lblPhase.setText("Cerrando " + appName + "…" + (detail != null && !detail.isBlank() ? " " + detail : ""));
        setProgress(-1);
        lblStats.setText("");
        lblClosing.setText("");
        // The countdown line starts empty and is filled in by tickClosing.
        lblClosing.setVisible(true); lblClosing.setManaged(true);
        stage.sizeToScene();
    }

    public void tickClosing(int secondsLeft) {
        lblClosing.setText("Esperando que se cierre… " + secondsLeft + " s");
    }

    public boolean isCancelled() { return cancelled; }

    /** La app sigue abierta tras pedirle que se cierre: esperar más, forzar o posponer. */
    public void showForcePrompt(String appName, List<String> alive, Runnable waitMore, Runnable force, Runnable postpone) {
        this.waitMore = waitMore;
        this.force = force;
        this.postpone = postpone;
        // Example: alive ["a","b"] appends a new line "Sigue abierto: a, b"; null or empty appends
        // nothing.
        String procesos = alive == null || alive.isEmpty() ? "" : "\nSigue abierto: " + String.join(", ", alive);
        lblForce.setText(appName + " no se cerró. Puedes esperar un poco más, forzar el cierre"
                + " (se pierde lo que no esté guardado) o posponer la actualización." + procesos);
        show(forceBox);
    }

    /* ---- Botones --------------------------------------------------------- */

    @FXML private void onPrimary() { if (primary != null) primary.run(); }

    /**
     * The secondary button always closes the window after its action, and closing also runs
     * hidden() and marks the window cancelled.
     */
    @FXML private void onSecondary() {
        if (secondary != null) secondary.run();
        close();
    }

    @FXML private void onWaitMore() {
        // Switches back to the progress section before calling waitMore; onPostpone does the same
        // for postpone.
        showProgress();
        if (waitMore != null) waitMore.run();
    }

    /**
     * Unlike the wait and postpone handlers, this one does not switch sections itself; the force
     * section stays visible until the callback changes it.
     */
    @FXML private void onForce() { if (force != null) force.run(); }

    @FXML private void onPostpone() {
        showProgress();
        if (postpone != null) postpone.run();
    }

    /** Cierra esta ventana y vuelve a intentar (el reintento abre la suya). */
    @FXML private void onRetry() {
        // The retry is read and onCloseAfterError is cleared before close(), because close()
        // triggers hidden(), which would otherwise run the error close callback.
        Runnable r = retry;
        onCloseAfterError = null;
        close();
        if (r != null) r.run();
    }

    @FXML private void onCloseClicked() { close(); }

    /** Deja visible solo una de las secciones. */
    private void show(Node box) {
        // Exactly one section ends up visible and managed; if box is none of the four, all of them
        // are hidden.
        for (Node n : new Node[]{promptBox, progressBox, forceBox, endBox}) {
            n.setVisible(n == box); n.setManaged(n == box);
        }
        stage.sizeToScene();
    }
}
