/*
 * Appends one line per event, stamped with the local time and the app id, to a single log file
 * under the platform data directory. The logs folder is created on each write. Calls are
 * serialized on the class lock so lines from different threads don't interleave. An I/O failure
 * falls back to standard error, so callers such as install transactions can log without handling
 * exceptions.
 */
package gt.asistec.toolbox.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Bitácora del cierre y la actualización de apps: {@code logs/app-close.log} en el directorio de datos. */
public final class AppCloseLog {

    /**
     * Local time to the second, with no zone or milliseconds.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private AppCloseLog() {}

    public static Path file() {
        return PlatformUtil.getAppDataDir().resolve("logs").resolve("app-close.log");
    }

    /** Agrega una línea con fecha y app; un fallo de escritura no se propaga. */
    public static synchronized void log(String appId, String message) {
        // Built before the try so the stderr fallback prints the same text; trim only drops the
        // trailing newline there.
        String line = "[" + LocalDateTime.now().format(FMT) + "] [" + appId + "] " + message + "\n";
        try {
            Path f = file();
            Files.createDirectories(f.getParent());
            Files.writeString(f, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("[close-log] " + line.trim());
        }
    }
}
