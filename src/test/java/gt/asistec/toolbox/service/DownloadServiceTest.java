/*
 * Serves 300,000 random bytes from a stub server and downloads them with a sha256 and an Ed25519
 * signature made by firmar. A good download lands at the destination with no .part file left and a
 * final progress of 1.0; a wrong hash or a signature over other bytes fails the future with
 * VerificacionFallida and leaves neither the file nor its .part behind.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.util.DownloadFormat;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.*;

class DownloadServiceTest {

    /**
     * Signs with a PKCS#8 Ed25519 private key read as base64 from the stubs folder and returns the
     * signature as base64.
     */
    static String firmar(byte[] data) throws Exception {
        byte[] der = Base64.getDecoder().decode(Files.readString(Path.of("stubs/keys/signing-private.key")).trim());
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(der)));
        s.update(data);
        return Base64.getEncoder().encodeToString(s.sign());
    }

    @Test
    void descargaVerificadaYRechazos() throws Exception {
        Path home = TestSupport.isolatedHome();
        byte[] data = new byte[300_000];
        // A fixed seed makes the bytes, and so the hash, identical on every run.
        new java.util.Random(1).nextBytes(data);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        String firma = firmar(data);
        try (Servidor s = new Servidor(Map.of("/downloads/app-1.0.7z", b -> new Servidor.Respuesta(200, data)))) {
            Path dest = home.resolve("dl/app.7z");
            List<DownloadService.Progress> avance = new CopyOnWriteArrayList<>();
            // The hash is passed uppercase, so the check must ignore hex case.
            Path f = DownloadService.download("/downloads/app-1.0.7z", sha.toUpperCase(), firma, dest,
                    avance::add, null).get();
            assertEquals(dest, f);
            assertArrayEquals(data, Files.readAllBytes(dest));
            assertFalse(Files.exists(home.resolve("dl/app.7z.part")));
            DownloadService.Progress fin = avance.get(avance.size() - 1);
            assertEquals(1.0, fin.fraction());
            // 300,000 / 1024 is 292.97, shown as 293.0 KB for both done and total.
            assertTrue(DownloadFormat.stats(fin).startsWith("293.0 KB de 293.0 KB"), DownloadFormat.stats(fin));

            // sha256 ajeno, o firma de otros bytes: falla y no deja archivo.
            for (String[] mal : new String[][]{{"00" + sha.substring(2), firma}, {sha, firmar(new byte[]{1})}}) {
                Path d = home.resolve("dl/mal.7z");
                ExecutionException e = assertThrows(ExecutionException.class,
                        () -> DownloadService.download("/downloads/app-1.0.7z",
                                mal[0], mal[1], d, null, null).get());
                // get() wraps the failure in ExecutionException, so its cause is the one checked.
                assertInstanceOf(DownloadService.VerificacionFallida.class, e.getCause());
                assertFalse(Files.exists(d));
                assertFalse(Files.exists(home.resolve("dl/mal.7z.part")));
            }
        }
    }
}
