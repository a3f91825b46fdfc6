package gt.asistec.toolbox.service;

import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.util.PlatformUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Respaldo de la configuración de una app (las rutas {@code configPaths} de su manifest) al
 * servidor. La copia en claro ({@code asistec-plain-*}) y el zip ({@code asistec-backup-*.zip})
 * son temporales que se borran con sobrescritura al terminar.
 */
public final class BackupService {
    private BackupService() {}

    /** Sube el respaldo de la configuración de {@code appId}; lanza si no hay nada o si falla. */
    public static void backup(String appId) throws Exception {
        if (!AuthService.isLoggedIn()) throw new IOException("Inicia sesión para respaldar " + appId + ".");
        AppManifest manifest = InstallerService.loadManifest(appId);
        if (manifest.configPaths == null || manifest.configPaths.isEmpty()) {
            throw new IOException(appId + " no declara configuración para respaldar.");
        }
        Path installDir = InstallerService.installedDir(appId);
        Path plain = Files.createTempDirectory("asistec-plain-");
        Path zip = null;
        try {
            int copiadas = 0;
            for (Map.Entry<String, String> e : manifest.configPaths.entrySet()) {
                // Relativa a la instalación, o absoluta (con ~ o %APPDATA%).
                Path origen = installDir.resolve(PlatformUtil.resolvePath(e.getValue()));
                if (!Files.exists(origen)) continue;
                Path destino = plain.resolve(e.getKey());
                if (Files.isDirectory(origen)) {
                    copiarCarpeta(origen, destino);
                } else {
                    Files.createDirectories(destino);
                    Files.copy(origen, destino.resolve(origen.getFileName().toString()));
                }
                copiadas++;
            }
            if (copiadas == 0) throw new IOException("No se encontró la configuración de " + appId + " para respaldar.");
            zip = Files.createTempFile("asistec-backup-", ".zip");
            comprimir(plain, zip);
            HttpResponse<String> r = ApiService.postBytes("/api/backups/" + appId, Files.readAllBytes(zip), "application/zip");
            if (r.statusCode() / 100 != 2) {
                throw new IOException("El servidor rechazó el respaldo de " + appId + " (HTTP " + r.statusCode() + ")");
            }
        } finally {
            secureDeleteDir(plain);
            if (zip != null) secureDelete(zip);
        }
    }

    /** Sobrescribe el contenido del archivo y lo borra. Nunca lanza. */
    public static void secureDelete(Path file) {
        try {
            if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                long size = Files.size(file);
                byte[] ceros = new byte[65536];
                try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.WRITE)) {
                    for (long n = 0; n < size; n += ceros.length) out.write(ceros, 0, (int) Math.min(ceros.length, size - n));
                }
            }
            Files.deleteIfExists(file);
        } catch (Exception e) {
            System.err.println("[respaldo] no se pudo borrar " + file + ": " + e.getMessage());
        }
    }

    /** Borrado seguro de cada archivo de la carpeta y luego de las carpetas. Nunca lanza. */
    public static void secureDeleteDir(Path dir) {
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        List<Path> todo;
        try (Stream<Path> s = Files.walk(dir)) {
            todo = s.sorted(Comparator.reverseOrder()).toList();
        } catch (Exception e) {
            System.err.println("[respaldo] no se pudo recorrer " + dir + ": " + e.getMessage());
            return;
        }
        for (Path p : todo) {
            if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                try { Files.deleteIfExists(p); } catch (Exception e) {
                    System.err.println("[respaldo] no se pudo borrar " + p + ": " + e.getMessage());
                }
            } else {
                secureDelete(p);
            }
        }
    }

    private static void copiarCarpeta(Path origen, Path destino) throws IOException {
        try (Stream<Path> s = Files.walk(origen)) {
            for (Path p : s.toList()) {
                Path q = destino.resolve(origen.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q);
            }
        }
    }

    private static void comprimir(Path carpeta, Path zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip));
             Stream<Path> s = Files.walk(carpeta)) {
            for (Path p : s.filter(Files::isRegularFile).sorted().toList()) {
                out.putNextEntry(new ZipEntry(carpeta.relativize(p).toString().replace('\\', '/')));
                Files.copy(p, out);
                out.closeEntry();
            }
        }
    }
}
