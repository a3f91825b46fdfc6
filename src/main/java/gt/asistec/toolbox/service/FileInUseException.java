/*
 * Carries the path of an installation file that another process keeps locked, so callers can show
 * which file could not be replaced. Both the exception message and userMessage include the full
 * path.
 */
package gt.asistec.toolbox.service;

import java.io.IOException;
import java.nio.file.Path;

/** Un archivo de la instalación sigue bloqueado por otro proceso. */
public class FileInUseException extends IOException {
    public final Path file;

    public FileInUseException(Path file, Throwable cause) { super("Archivo en uso: " + file, cause); this.file = file; }

    /** Texto para el usuario: qué archivo no se pudo reemplazar y por qué. */
    public String userMessage(String appName) {
        return "No se pudo reemplazar el archivo «" + file.getFileName() + "» (" + file + "): "
                + appName + " u otro programa lo mantiene abierto.";
    }
}
