/*
 * Reads the system clipboard's text and returns null, not an empty string, when the clipboard
 * holds no string data.
 */
package gt.asistec.toolbox.util;

import javafx.scene.input.Clipboard;

/**
 * Lectura del portapapeles del sistema (hilo de JavaFX).
 */
public final class ClipboardUtil {
    private ClipboardUtil() {}

    /** Texto del portapapeles, o null si no hay texto. */
    public static String readText() {
        Clipboard cb = Clipboard.getSystemClipboard();
        return cb.hasString() ? cb.getString() : null;
    }
}
