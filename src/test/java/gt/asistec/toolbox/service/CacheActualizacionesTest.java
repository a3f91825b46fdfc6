/*
 * Checks the update package cache kept under the app data directory at updates/<id>/<version>.7z.
 * A cached file whose sha256 matches is returned without calling the downloader; a mismatching one
 * is deleted and a download attempted, and each attempt counts toward a per-version daily limit
 * after which TopeDescargas is thrown. olvidar removes a cached file, and completaRechazada walks
 * an exception's cause chain looking for a failed verification.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.util.PlatformUtil;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class CacheActualizacionesTest {

    // sha256("abc")
    static final String SHA_ABC = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";

    @Test
    void reutilizaLoCacheadoYRespetaElTopeDiario() throws Exception {
        TestSupport.isolatedHome();
        Path f = CacheActualizaciones.archivo("app-a", "2.0");
        assertEquals(PlatformUtil.getAppDataDir().resolve("updates/app-a/2.0.7z"), f);
        Files.createDirectories(f.getParent());
        Files.writeString(f, "abc");
        // The downloader throws if called, proving that the hash match alone satisfies the
        // request.
        assertEquals(f, CacheActualizaciones.obtener("app-a", "2.0", SHA_ABC,
                d -> { throw new AssertionError("no debía descargar"); }));

        // Cacheado que no coincide: se borra y se descarga (cuenta para el tope).
        AtomicInteger bajadas = new AtomicInteger();
        CacheActualizaciones.Descargador falla = d -> { bajadas.incrementAndGet(); throw new IOException("red"); };
        Files.writeString(f, "otro");
        assertThrows(IOException.class, () -> CacheActualizaciones.obtener("app-a", "2.0", SHA_ABC, falla));
        assertFalse(Files.exists(f));
        // Starts at 1 because the call above already used one attempt; with a limit of N this loop
        // adds N-1 more failures.
        for (int i = 1; i < CacheActualizaciones.TOPE_DIARIO; i++) {
            assertThrows(IOException.class, () -> CacheActualizaciones.obtener("app-a", "2.0", SHA_ABC, falla));
        }
        CacheActualizaciones.TopeDescargas tope = assertThrows(CacheActualizaciones.TopeDescargas.class,
                () -> CacheActualizaciones.obtener("app-a", "2.0", SHA_ABC, falla));
        assertTrue(tope.getMessage().contains("ya se bajó hoy"));
        // The refused call never reaches the downloader, so the count stays at exactly
        // TOPE_DIARIO.
        assertEquals(CacheActualizaciones.TOPE_DIARIO, bajadas.get());
        // El tope es por versión: otra versión sí se baja.
        assertEquals(f, CacheActualizaciones.obtener("app-a", "2.1", null, d -> f));

        // The file is recreated so olvidar has something to delete.
        Files.writeString(f, "abc");
        CacheActualizaciones.olvidar("app-a", "2.0");
        assertFalse(Files.exists(f));
    }

    @Test
    void completaRechazadaMiraLaCadenaDeCausas() {
        // Así envuelve AppUpdateExecutor.doDownload la causa de la descarga.
        assertTrue(CacheActualizaciones.completaRechazada(new Exception("m",
                new CompletionException(new DownloadService.VerificacionFallida("sha256 no coincide")))));
        // A plain I/O failure in the chain does not count as a rejected download.
        assertFalse(CacheActualizaciones.completaRechazada(new Exception("m", new IOException("HTTP 500"))));
    }
}
