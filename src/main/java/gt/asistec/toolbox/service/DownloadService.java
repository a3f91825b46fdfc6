package gt.asistec.toolbox.service;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** SKELETON: descargas verificadas (sha256 y firma) hacia dest.part → dest. */
public final class DownloadService {

    private DownloadService() {}

    /** Qué se descargó, para reportarlo al servidor al terminar. */
    public record Telemetry(String appId, String version, String fileName) {}

    /** Avance de una descarga: bytes hechos, total (-1 = desconocido) y velocidad. */
    public record Progress(long done, long total, double bytesPerSecond) {
        /** 0..1, o -1 si no se conoce el total. */
        public double fraction() { return total > 0 ? Math.min(1.0, (double) done / total) : -1; }
    }

    public static String fileName(String url) { throw new UnsupportedOperationException("SKELETON"); }

    public static CompletableFuture<Path> download(String url, String sha256, String signature, Path dest,
                                                   Consumer<Progress> progress, Telemetry telemetry) { throw new UnsupportedOperationException("SKELETON"); }

    public static CompletableFuture<Path> downloadTracked(String url, String sha256, String signature, Path dest,
                                                          Consumer<Progress> progress, Telemetry telemetry) { throw new UnsupportedOperationException("SKELETON"); }
}
