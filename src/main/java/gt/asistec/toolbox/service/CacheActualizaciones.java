/*
 * Keeps downloaded installers on disk per app and version, and limits how often a version is
 * fetched again. obtener first checks the cached file at archivo's path against the expected
 * sha256. On a match, or when no hash is given, it returns that file; on a mismatch it deletes it.
 * It then reads a per-version counter from the LocalDatabase settings and throws TopeDescargas
 * once today's count reaches TOPE_DIARIO. Otherwise it bumps the counter and passes the
 * destination to the caller's Descargador. sha256Hex is shared with SelfUpdateService.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.util.PlatformUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HexFormat;

/**
 * Caché de instaladores en {@code updates/<appId>/<version>.7z} con tope diario de descargas:
 * un archivo cacheado que pasa el sha256 se reutiliza sin bajarlo de nuevo, y una misma versión
 * no se baja más de {@link #TOPE_DIARIO} veces por día.
 */
public final class CacheActualizaciones {
    private CacheActualizaciones() {}

    /** Descargas permitidas por app y versión en un mismo día. */
    static final int TOPE_DIARIO = 3;

    /** Baja el archivo a {@code dest} y lo devuelve. */
    public interface Descargador { Path descargar(Path dest) throws Exception; }

    /** Se alcanzó el tope diario de descargas de esa versión. */
    public static class TopeDescargas extends Exception {
        public TopeDescargas(String msg) { super(msg); }
    }

    /** Archivo cacheado de esa versión. */
    static Path archivo(String appId, String version) {
        return PlatformUtil.getAppDataDir().resolve("updates").resolve(appId).resolve(version + ".7z");
    }

    /**
     * El instalador de esa versión: el cacheado si existe y pasa el sha256 (sin sha256 se acepta),
     * si no se baja con {@code descargador}, respetando el tope diario.
     */
    public static Path obtener(String appId, String version, String sha256, Descargador descargador) throws Exception {
        Path dest = archivo(appId, version);
        if (Files.isRegularFile(dest)) {
            // A null or blank expected hash accepts any cached file. Otherwise the trimmed hash is
            // compared case-insensitively, so an uppercase hash with surrounding spaces still
            // matches the lowercase digest.
            if (sha256 == null || sha256.isBlank() || sha256Hex(dest).equalsIgnoreCase(sha256.trim())) {
                return dest;
            }
            // No coincide: se descarta y se vuelve a bajar.
            Files.deleteIfExists(dest);
        }
        String clave = "descargas." + appId + "." + version;
        String hoy = LocalDate.now().toString();
        // The setting holds "<ISO date>:<count>". A missing, malformed or older-day value leaves n
        // at 0, so the count restarts each day. A count part that isn't an integer makes parseInt
        // throw.
        String[] previo = LocalDatabase.getSetting(clave, "").split(":");
        int n = previo.length == 2 && previo[0].equals(hoy) ? Integer.parseInt(previo[1]) : 0;
        // With TOPE_DIARIO = 3, stored counts 0, 1 and 2 pass, and the fourth call of the same day
        // throws.
        if (n >= TOPE_DIARIO) {
            throw new TopeDescargas(appId + " v" + version + " ya se bajó hoy " + n
                    + " veces; se reintenta mañana.");
        }
        // The attempt is counted before downloading, so a download that later fails still uses up
        // one of the day's slots.
        LocalDatabase.setSetting(clave, hoy + ":" + (n + 1));
        return descargador.descargar(dest);
    }

    /** Borra el instalador cacheado de esa versión (si no se puede, lo poda DiskCleanup). */
    public static void olvidar(String appId, String version) {
        try {
            Files.deleteIfExists(archivo(appId, version));
        } catch (Exception e) {
            System.err.println("[Cache] no se pudo borrar " + appId + " v" + version + ": " + e.getMessage());
        }
    }

    /** ¿La descarga terminó pero el archivo no pasó el sha256 o la firma? Mira toda la cadena de causas. */
    public static boolean completaRechazada(Throwable error) {
        // Walks getCause() and stops when a cause is null or is the exception itself, which
        // prevents an endless loop on self-referencing causes.
        for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof DownloadService.VerificacionFallida) return true;
        }
        return false;
    }

    /** sha256 (hex) de un archivo. */
    static String sha256Hex(Path file) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            // Reads in 64 KiB chunks, so an installer is never loaded into memory whole.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) sha.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(sha.digest());
    }
}
