package gt.asistec.toolbox.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Extrae archivos .7z usando Apache Commons Compress. No admite archivos
 * protegidos con contraseña.
 */
public class SevenZipUtil {

    public static void extract(Path archivePath, Path destDir) throws IOException {
        extract(archivePath, destDir, null);
    }

    /**
     * Extrae el .7z reportando avance 0.0..1.0 según los bytes descomprimidos
     * escritos. Para conocer el total se hace una pasada previa por el archivo.
     * Con null no reporta nada.
     */
    public static void extract(Path archivePath, Path destDir, Consumer<Double> onProgress) throws IOException {
        Files.createDirectories(destDir);
        // The total needs a full extra pass over the archive, made only when progress is
        // requested. Without a callback, total stays -1 and all progress code is skipped.
        long total = onProgress != null ? totalUncompressed(archivePath) : -1;
        long written = 0;
        double lastPct = 0;

        try (SevenZFile archive = SevenZFile.builder().setFile(archivePath.toFile()).get()) {
            SevenZArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                // normalize collapses ".." so the startsWith check catches entries that would land
                // outside destDir. destDir is compared as given, so it must already be in
                // normalized form.
                Path outPath = destDir.resolve(entry.getName()).normalize();
                if (!outPath.startsWith(destDir)) {
                    throw new IOException("Entrada fuera del directorio destino: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(outPath);
                } else {
                    Files.createDirectories(outPath.getParent());
                    // An existing file at this path is truncated and overwritten.
                    try (OutputStream out = Files.newOutputStream(outPath)) {
                        byte[] buf = new byte[8192];
                        int len;
                        // archive.read reads only the current entry and returns -1 at its end.
                        while ((len = archive.read(buf)) != -1) {
                            out.write(buf, 0, len);
                            if (onProgress != null && total > 0) {
                                written += len;
                                // Clamped to 1.0 in case the declared entry sizes add up to less
                                // than what is actually written.
                                double pct = Math.min((double) written / total, 1.0);
                                // Reporta como mucho cada 1 % o al llegar al 100 %.
                                if (pct - lastPct >= 0.01 || pct >= 1.0) {
                                    onProgress.accept(pct);
                                    lastPct = pct;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Suma del tamaño descomprimido de todas las entradas (para el % de avance). */
    private static long totalUncompressed(Path archivePath) throws IOException {
        long total = 0;
        try (SevenZFile archive = SevenZFile.builder().setFile(archivePath.toFile()).get()) {
            SevenZArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                // Negative sizes are counted as 0 so they cannot reduce the total.
                if (!entry.isDirectory()) total += Math.max(entry.getSize(), 0);
            }
        }
        return total;
    }

    /**
     * Resultado de un pase único: los archivos (nombre→tamaño) y el manifest.json
     * si lo hay.
     */
    public record Contents(Map<String, Long> files, byte[] manifest) {}

    /**
     * Qué archivos del .7z YA existen en disco idénticos (mismo tamaño y contenido).
     * Un solo pase secuencial comparando byte a byte con lo instalado. Los ausentes,
     * distintos o ilegibles se omiten.
     */
    public static Set<String> identicosEnDisco(Path archivePath, Path dir) throws IOException {
        Set<String> iguales = new HashSet<>();
        Path base = dir.toAbsolutePath().normalize();
        try (SevenZFile archive = SevenZFile.builder().setFile(archivePath.toFile()).get()) {
            byte[] left = new byte[65536];
            byte[] right = new byte[65536];
            SevenZArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Backslashes become '/' so paths resolve the same on every platform, and the
                // returned set always uses '/'.
                String name = entry.getName().replace('\\', '/');
                Path target = base.resolve(name).normalize();
                try {
                    // Paths outside dir, missing or non-regular files, and size mismatches are
                    // skipped without reading the entry's data.
                    if (!target.startsWith(base) || !Files.isRegularFile(target)
                            || Files.size(target) != entry.getSize()) continue;
                    boolean igual = true;
                    try (InputStream in = Files.newInputStream(target)) {
                        int n;
                        // Reading stops at the first mismatch, and the rest of the entry is
                        // skipped by the next getNextEntry. A short read from the disk file counts
                        // as different.
                        while (igual && (n = archive.read(left)) != -1) {
                            igual = in.readNBytes(right, 0, n) == n
                                    && Arrays.equals(left, 0, n, right, 0, n);
                        }
                    }
                    if (igual) iguales.add(name);
                } catch (IOException ignored) {
                    // ilegible: se considera distinto.
                }
            }
        }
        return iguales;
    }

    /** Lista el contenido y captura el manifest.json en una sola pasada por el .7z. */
    public static Contents listContents(Path archivePath) throws IOException {
        // LinkedHashMap keeps archive order. A duplicate name keeps its first position but takes
        // the last size.
        Map<String, Long> files = new LinkedHashMap<>();
        byte[] manifest = null;
        try (SevenZFile archive = SevenZFile.builder().setFile(archivePath.toFile()).get()) {
            SevenZArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String name = entry.getName().replace('\\', '/');
                files.put(name, Math.max(entry.getSize(), 0));
                // Only an exact, case-sensitive "manifest.json" at the root is captured. It is
                // read fully into memory, and a later duplicate replaces an earlier one.
                if (name.equals("manifest.json")) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = archive.read(buf)) != -1) bos.write(buf, 0, len);
                    manifest = bos.toByteArray();
                }
            }
        }
        return new Contents(files, manifest);
    }
}
