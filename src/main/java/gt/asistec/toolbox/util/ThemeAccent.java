/*
 * Appends the brand accent and focus colors as inline JavaFX CSS on a scene's root, so the
 * controls in that scene use them.
 */
package gt.asistec.toolbox.util;

import javafx.scene.Parent;
import javafx.scene.Scene;

/**
 * Color de acento de la marca (el azul del ícono del tray) para los controles de una escena.
 */
public final class ThemeAccent {
    private ThemeAccent() {}

    private static final String ACENTO = "-fx-accent: #1E6FD9; -fx-focus-color: #1E6FD9;";

    /** Agrega el acento al estilo de la raíz, sin pisar el que ya tenga. */
    public static void apply(Scene scene) {
        Parent root = scene.getRoot();
        if (root == null) return;
        String actual = root.getStyle();
        // Joined with "; " after any existing style; calling apply twice adds the block twice.
        root.setStyle(actual == null || actual.isBlank() ? ACENTO : actual + "; " + ACENTO);
    }
}
