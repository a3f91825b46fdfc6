package gt.asistec.toolbox.service;

import java.nio.file.Path;

/** SKELETON: caché de instaladores en updates/<appId>/<version>.7z con tope diario de descargas. */
public final class CacheActualizaciones {
    private CacheActualizaciones() {}

    /** Baja el archivo a {@code dest} y lo devuelve. */
    public interface Descargador { Path descargar(Path dest) throws Exception; }

    /** Se alcanzó el tope diario de descargas de esa versión. */
    public static class TopeDescargas extends Exception {
        public TopeDescargas(String msg) { super(msg); }
    }

    public static Path obtener(String appId, String version, String sha256, Descargador descargador) throws Exception { throw new UnsupportedOperationException("SKELETON"); }
    public static void olvidar(String appId, String version) { throw new UnsupportedOperationException("SKELETON"); }
    public static boolean completaRechazada(Throwable error) { throw new UnsupportedOperationException("SKELETON"); }
}
