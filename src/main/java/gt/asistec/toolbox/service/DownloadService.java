/*
 * Downloads a file over HTTP into a sibling .part file, hashing it as it streams. It then checks
 * the expected sha256 and an optional Ed25519 signature before moving the file onto the
 * destination. download runs fetch on a shared daemon pool and always calls report, on success and
 * on failure. Progress callbacks are throttled to about ten per second, plus one final call.
 * Failed checks raise VerificacionFallida, which CacheActualizaciones.completaRechazada looks for
 * in a cause chain. firmaValida re-reads the finished .part file and checks it with the key from
 * the bundled resource.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.config.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Descargas verificadas: el archivo se baja a {@code <dest>.part}, se comprueba su sha256 y su
 * firma Ed25519 (si vienen) y solo entonces pasa a {@code dest}. Un archivo que no pasa una
 * comprobación se borra y la descarga falla.
 */
public final class DownloadService {

    /** Clave pública con la que el servidor firma los paquetes (X.509 en Base64). */
    static final String PUBLIC_KEY_RESOURCE = "/gt/asistec/toolbox/security/signing-public.key";

    /**
     * The cached pool creates threads on demand and reuses idle ones. They are daemon threads, so
     * a download in flight never keeps the JVM alive at exit.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "download");
        t.setDaemon(true);
        return t;
    });

    private DownloadService() {}

    /** Qué se descargó, para reportarlo al servidor al terminar. */
    public record Telemetry(String appId, String version, String fileName) {}

    /** Avance de una descarga: bytes hechos, total (-1 = desconocido) y velocidad. */
    public record Progress(long done, long total, double bytesPerSecond) {
        /** 0..1, o -1 si no se conoce el total. */
        public double fraction() { return total > 0 ? Math.min(1.0, (double) done / total) : -1; }

        /** Segundos que faltan a esta velocidad, o -1 si no se sabe. */
        public long secondsLeft() {
            // Example: total 1000, done 400 and 200 bytes/s give round(600 / 200) = 3 seconds. An
            // unknown total or a zero speed gives -1.
            return total > 0 && bytesPerSecond > 0 ? Math.round((total - done) / bytesPerSecond) : -1;
        }
    }

    /** El archivo se bajó completo pero no pasó el sha256 o la firma. */
    public static class VerificacionFallida extends IOException {
        public VerificacionFallida(String msg) { super(msg); }
    }

    /** Nombre del archivo al final de la URL (sin consulta). */
    public static String fileName(String url) {
        if (url == null) return null;
        // Strips everything from the first ? or # onward, so ".../pkg/app.7z?t=1" gives "app.7z".
        // With no / left, lastIndexOf returns -1 and the whole string is returned.
        String u = url.replaceAll("[?#].*$", "");
        return u.substring(u.lastIndexOf('/') + 1);
    }

    /** Igual que {@link #download}: toda descarga reporta su telemetría. */
    public static CompletableFuture<Path> downloadTracked(String url, String sha256, String signature, Path dest,
                                                          Consumer<Progress> progress, Telemetry telemetry) {
        // Delegates unchanged to download, which already reports telemetry whenever a Telemetry
        // value is given.
        return download(url, sha256, signature, dest, progress, telemetry);
    }

    public static CompletableFuture<Path> download(String url, String sha256, String signature, Path dest,
                                                   Consumer<Progress> progress, Telemetry telemetry) {
        // Any exception is reported with bytes = -1 and rethrown inside a CompletionException. A
        // caller using get() therefore receives an ExecutionException whose cause is the original
        // error.
        return CompletableFuture.supplyAsync(() -> {
            long t0 = System.currentTimeMillis();
            try {
                Path file = fetch(url, sha256, signature, dest, progress);
                // The size is read from the final file, after the move out of .part.
                report(telemetry, Files.size(file), System.currentTimeMillis() - t0, null);
                return file;
            } catch (Exception e) {
                report(telemetry, -1, System.currentTimeMillis() - t0, e.getMessage());
                throw new CompletionException(e);
            }
        }, POOL);
    }

    private static Path fetch(String url, String sha256, String signature, Path dest,
                              Consumer<Progress> progress) throws Exception {
        // The token check below compares the resolved absolute URL, not the one passed in.
        String abs = ApiService.resolveUrl(url);
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(abs)).timeout(Duration.ofMinutes(30)).GET();
        // El token solo viaja a nuestro propio servidor.
        String token = AuthService.token();
        // The prefix includes the trailing slash, so a host whose name merely begins with the
        // server URL text does not receive the token.
        if (token != null && abs.startsWith(AppConfig.serverUrl() + "/")) rb.header("Authorization", "Bearer " + token);
        HttpResponse<InputStream> r = ApiService.client().send(rb.build(), HttpResponse.BodyHandlers.ofInputStream());
        if (r.statusCode() != 200) {
            // The body stream is closed before throwing, so the connection is released.
            r.body().close();
            throw new IOException("La descarga de " + fileName(abs) + " falló (HTTP " + r.statusCode() + ")");
        }
        // A missing Content-Length leaves total at -1, which Progress treats as unknown.
        long total = r.headers().firstValueAsLong("Content-Length").orElse(-1);
        // toAbsolutePath ensures getParent is not null when dest is a bare file name.
        Files.createDirectories(dest.toAbsolutePath().getParent());
        // Writing to "<name>.part" (app.7z downloads as app.7z.part) means dest only appears once
        // it has passed the checks.
        Path part = dest.resolveSibling(dest.getFileName() + ".part");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try {
            long done = 0, t0 = System.nanoTime(), last = 0;
            try (InputStream in = r.body(); OutputStream out = Files.newOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    sha.update(buf, 0, n);
                    done += n;
                    long now = System.nanoTime();
                    // Throttles callbacks: one is sent only when more than 100 ms (1e8 ns) have
                    // passed since the last one.
                    if (progress != null && now - last > 100_000_000L) {
                        last = now;
                        // Speed is bytes divided by elapsed seconds, with the divisor floored at
                        // 1e-9 so it never divides by zero.
                        progress.accept(new Progress(done, total, done / Math.max(1e-9, (now - t0) / 1e9)));
                    }
                }
            }
            if (progress != null) {
                // In the final callback an unknown total is replaced by done, so fraction() ends
                // at 1.0 instead of -1.
                progress.accept(new Progress(done, total > 0 ? total : done,
                        done / Math.max(1e-9, (System.nanoTime() - t0) / 1e9)));
            }
            // The hash comes from the digest accumulated while streaming, so the file is not read
            // again for it.
            if (sha256 != null && !sha256.isBlank()
                    && !HexFormat.of().formatHex(sha.digest()).equalsIgnoreCase(sha256.trim())) {
                throw new VerificacionFallida("sha256 no coincide en " + fileName(abs));
            }
            // The signature is checked only after the hash passes, and it re-reads the .part file
            // from disk.
            if (signature != null && !signature.isBlank() && !firmaValida(part, signature.trim())) {
                throw new VerificacionFallida("firma inválida en " + fileName(abs));
            }
            // REPLACE_EXISTING overwrites whatever file is already at dest.
            return Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // Any failure deletes the partial file before rethrowing, whether it is a read error
            // mid-stream or a failed check.
            Files.deleteIfExists(part);
            throw e;
        }
    }

    /** ¿La firma Ed25519 (Base64) corresponde a los bytes del archivo y a la clave del programa? */
    static boolean firmaValida(Path file, String signatureB64) throws Exception {
        byte[] firma;
        try {
            // Malformed Base64 counts as an invalid signature rather than an error.
            firma = Base64.getDecoder().decode(signatureB64);
        } catch (IllegalArgumentException e) {
            return false;
        }
        Signature v = Signature.getInstance("Ed25519");
        // The key is loaded on every check. A missing resource throws IOException instead of
        // returning false.
        v.initVerify(publicKey());
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) v.update(buf, 0, n);
        }
        try {
            return v.verify(firma);
        } catch (SignatureException e) {
            return false;
        }
    }

    private static PublicKey publicKey() throws Exception {
        try (InputStream in = DownloadService.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            if (in == null) throw new IOException("Falta la clave pública de firmas");
            // The resource holds ASCII Base64 text of an X.509-encoded key; trim drops any
            // trailing newline before decoding.
            byte[] der = Base64.getDecoder().decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim());
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        }
    }

    /** Telemetría de la descarga al servidor (solo con sesión, en segundo plano). */
    private static void report(Telemetry t, long bytes, long millis, String error) {
        // Nothing is sent without a Telemetry value or without an active session.
        if (t == null || !AuthService.isLoggedIn()) return;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("appId", t.appId());
        body.put("version", t.version());
        body.put("fileName", t.fileName());
        body.put("bytes", bytes);
        body.put("millis", millis);
        body.put("success", error == null);
        body.put("error", error);
        // The return value of postJsonAsync is ignored; the download result does not depend on it.
        ApiService.postJsonAsync("/api/telemetry/download", body);
    }
}
