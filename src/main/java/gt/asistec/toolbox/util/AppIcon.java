/*
 * Adds the bundled tray image as a window icon when the classpath resource exists; otherwise the
 * stage keeps the icons it already had.
 */
package gt.asistec.toolbox.util;

import java.net.URL;

import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Ícono de la app para las ventanas. El recurso es opcional: si no está, la ventana
 * queda con el ícono por defecto.
 */
public final class AppIcon {
    private AppIcon() {}

    public static void apply(Stage stage) {
        URL url = AppIcon.class.getResource("/gt/asistec/toolbox/images/tray-icon.png");
        if (url != null) stage.getIcons().add(new Image(url.toExternalForm()));
    }
}
