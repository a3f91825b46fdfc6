/*
 * Builds and shows a borderless, always-on-top progress toast near the tray corner, then lets the
 * caller drive it through the returned handle. show() assembles the node tree, shows the stage and
 * positions it. The handle keeps the stage, bar and stats label, so setProgress, setStats,
 * showError and close only touch those. As with any JavaFX Stage, creating and updating it belongs
 * on the FX Application Thread.
 */
package gt.asistec.toolbox.ui;

import gt.asistec.toolbox.service.TrayService;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.ThemeAccent;

import java.net.URL;

import javafx.animation.PauseTransition;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Toast de auto-actualización de la app: pastilla translúcida en la esquina
 * inferior-derecha con título, barra de progreso y una línea de estadísticas.
 */
public class SelfUpdateToast {
    private final Stage stage;
    private final ProgressBar bar;
    private final Label stats;

    private SelfUpdateToast(Stage stage, ProgressBar bar, Label stats) {
        this.stage = stage;
        this.bar = bar;
        this.stats = stats;
    }

    public static SelfUpdateToast show() {
        // Ícono de la app a la izquierda.
        ImageView icon = new ImageView();
        URL iconUrl = SelfUpdateToast.class.getResource("/gt/asistec/toolbox/images/tray-icon.png");
        if (iconUrl != null) {
            // Decodes at 64x64 with smoothing and background loading, then displays at 26 px, so
            // the icon stays sharp on high-density screens; if the resource is missing the empty
            // ImageView still takes its slot.
            icon.setImage(new Image(
                    iconUrl.toExternalForm(), 64, 64, true, true, true));
            icon.setFitWidth(26);
            icon.setFitHeight(26);
            icon.setPreserveRatio(true);
        }

        Label title = new Label("Actualizando AsisTec ToolBox");
        title.getStyleClass().add("toast-title");

        ProgressBar bar = new ProgressBar(0);
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.setPrefHeight(5);

        Label stats = new Label("Iniciando…");
        stats.getStyleClass().add("toast-stats");

        VBox col = new VBox(5, title, bar, stats);
        col.setAlignment(Pos.CENTER_LEFT);
        // Letting the column grow fills the space beside the icon, and the bar's unbounded max
        // width then stretches across it.
        HBox.setHgrow(col, Priority.ALWAYS);

        HBox panel = new HBox(11, icon, col);
        panel.getStyleClass().add("toast-panel");
        panel.setAlignment(Pos.CENTER_LEFT);

        StackPane root = new StackPane(panel);
        root.getStyleClass().add("toast-shell");
        root.setPrefWidth(330);

        Scene scene = new Scene(root);
        // A transparent fill together with the TRANSPARENT stage style leaves only the styled
        // shell visible, with no window background.
        scene.setFill(Color.TRANSPARENT);
        URL css = SelfUpdateToast.class.getResource("/gt/asistec/toolbox/css/dark-theme.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
        ThemeAccent.apply(scene);

        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setScene(scene);
        stage.setAlwaysOnTop(true);
        stage.setResizable(false);
        AppIcon.apply(stage);
        stage.show();

        // Esquina inferior-derecha, como una notificación del sistema.
        double w = stage.getWidth() > 0 ? stage.getWidth() : 330 + 24;
        double h = stage.getHeight() > 0 ? stage.getHeight() : 72 + 24;
        Point2D p = TrayService.trayCorner(w, h, 16);
        stage.setX(p.getX());
        stage.setY(p.getY());

        return new SelfUpdateToast(stage, bar, stats);
    }

    /** 0..1 = progreso; -1 = indeterminado. */
    public void setProgress(double fraction) {
        // Negative values switch to the indeterminate animation and values above one are capped,
        // so 1.4 shows full and 0.5 stays half.
        bar.setProgress(fraction < 0 ? ProgressIndicator.INDETERMINATE_PROGRESS : Math.min(fraction, 1.0));
    }

    /** Línea de estadísticas bajo la barra. */
    public void setStats(String text) {
        stats.setText(text);
    }

    public void showError(String msg) {
        // Resetting to 0 also stops an indeterminate animation, so the message sits under an empty
        // bar for six seconds before the toast hides itself.
        bar.setProgress(0);
        stats.setText(msg);
        PauseTransition p = new PauseTransition(Duration.seconds(6));
        p.setOnFinished(e -> close());
        p.play();
    }

    public void close() {
        // Hides rather than closes the stage; hiding it again after the error timer is harmless.
        if (stage != null) stage.hide();
    }
}
