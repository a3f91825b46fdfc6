/*
 * Copies a file over a target, retrying with growing pauses while the copy keeps failing. It turns
 * a persistent failure into FileInUseException carrying the last IOException. The target's parent
 * folders are created once, before the loop.
 */
package gt.asistec.toolbox.util;

import gt.asistec.toolbox.service.FileInUseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Copia con reintentos: en Windows un archivo abierto por un programa en marcha
 * (o por el antivirus) no se puede reemplazar por unos instantes.
 */
public final class FileRetry {

    /** Intentos en total antes de dar el archivo por bloqueado. */
    private static final int INTENTOS = 4;
    /** Pausa base entre intentos; crece con cada intento (250, 500, 750 ms). */
    private static final long PAUSA_MS = 250;

    private FileRetry() {}

    /**
     * Copia {@code src} sobre {@code target} (reemplazándolo y creando sus carpetas).
     *
     * @throws FileInUseException si tras los reintentos sigue sin poder escribirse
     */
    public static void copyWithRetry(Path src, Path target) throws IOException {
        // toAbsolutePath first, so a bare name like "a.txt" still has a parent folder to create.
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        IOException ultimo = null;
        for (int i = 1; i <= INTENTOS; i++) {
            try {
                Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                ultimo = e;
                // The last failure skips the sleep; with four attempts the pauses are 250, 500 and
                // 750 ms, about 1.5 s in all.
                if (i == INTENTOS) break;
                try {
                    Thread.sleep(PAUSA_MS * i);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and stops retrying; the last IOException is
                    // still thrown wrapped below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw new FileInUseException(target, ultimo);
    }
}
