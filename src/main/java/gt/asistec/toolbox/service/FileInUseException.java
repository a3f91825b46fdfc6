package gt.asistec.toolbox.service;

import java.io.IOException;
import java.nio.file.Path;

/** SKELETON: un archivo de la instalación sigue bloqueado por otro proceso. */
public class FileInUseException extends IOException {
    public final Path file;
    public FileInUseException(Path file, Throwable cause) { super("Archivo en uso: " + file, cause); this.file = file; }
    public String userMessage(String appName) { throw new UnsupportedOperationException("SKELETON"); }
}
