package gt.asistec.toolbox.service;

import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.VersionComparator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Barre vestigios que la propia herramienta deja al actualizarse y al trabajar:
 * temporales abandonados, crash logs de la JVM y carpetas de Java viejas.
 *
 * <p><b>Los Java viejos se retiran, no se borran de golpe.</b> Una carpeta de
 * Java con una hermana más nueva de la misma familia se mueve aparte con el
 * prefijo {@code .retirar-} y luego se borra; lo apartado que quede se borra
 * en el siguiente barrido. Nunca se retira una carpeta en uso, ni si la nueva
 * no arranca.</p>
 */
public final class DiskCleanup {

    /** Tiempo mínimo sin escrituras para dar por abandonado un temporal. */
    private static final long EDAD_TEMP_MS = TimeUnit.HOURS.toMillis(24);

    /** Cuántos crash logs de la JVM se conservan (los más recientes). */
    private static final int CRASH_LOGS_A_CONSERVAR = 5;
    private static final String RETIRANDO = ".retirar-";
    private static final Pattern CARPETA_JAVA =
            Pattern.compile("^(.*?-)(\\d+(?:\\.\\d+)*)(.*)$");

    /** Prefijos de las carpetas temporales que crea el ToolBox. */
    private static final List<String> CARPETAS_TEMP = List.of(
            "toolbox-update-", "toolbox-relaunch-", "asistec-dl-", "asistec-upd-",
            "asistec-autoupd-", "asistec-util-", "asistec-iconset", "asistec-install-",
            "asistec-dep-", "asistec-deps-", "asistec-plain-", "asistec-restore-stage-");

    private DiskCleanup() { }

    /**
     * Barrido de arranque: temporales viejos, crash logs sobrantes y Java
     * viejos. Si {@code DependencyResolver.ESCRITURA} ya está tomado, los Java
     * viejos quedan para otro barrido.
     */
    public static void barrer() {
        barrerTemporales(Path.of(System.getProperty("java.io.tmpdir")), System.currentTimeMillis());
        podarCrashLogs(PlatformUtil.getInstallDir());
        retirarJavasViejos(PlatformUtil.getSharedBaseDir().resolve("java"));
    }

    /**
     * Borra de {@code tmp} las carpetas y archivos temporales del ToolBox que
     * llevan al menos {@link #EDAD_TEMP_MS} sin escribirse.
     */
    static void barrerTemporales(Path tmp, long ahora) {
        final List<Path> entradas;
        try (Stream<Path> s = Files.list(tmp)) { entradas = s.toList(); }
        catch (IOException e) { return; }
        for (Path p : entradas) {
            String n = p.getFileName().toString();
            boolean carpeta = Files.isDirectory(p);
            if (carpeta ? !esCarpetaTemporal(n) : !esArchivoTemporal(n)) continue;
            // With the 24-hour limit, an entry last written 23 hours ago stays and one written 25
            // hours ago is deleted.
            if (ahora - ultimaEscritura(p) < EDAD_TEMP_MS) continue;

            // Las carpetas de datos en claro y de restauración van con borrado seguro.
            if (n.startsWith("asistec-plain-") || n.startsWith("asistec-restore-stage-")) {
                BackupService.secureDeleteDir(p);
            } else if (carpeta) {
                InstallerService.cleanup(p);
            } else {
                BackupService.secureDelete(p);
            }
            System.out.println("[Limpieza] temporal borrado: " + n);
        }
    }

    /** ¿Esta carpeta la fabricó el ToolBox? Por el prefijo de su nombre. */
    static boolean esCarpetaTemporal(String n) {
        return CARPETAS_TEMP.stream().anyMatch(n::startsWith);
    }

    /** Archivos temporales sueltos: zip de respaldo o restauración y scripts {@code .ps1}. */
    static boolean esArchivoTemporal(String n) {
        // && binds tighter than ||. A .zip must start with the backup or restore prefix, while any
        // "asistec-" name ending in ".ps1" qualifies.
        return (n.startsWith("asistec-backup-") || n.startsWith("asistec-restore-"))
                && n.endsWith(".zip")
                || n.startsWith("asistec-") && n.endsWith(".ps1");
    }

    /**
     * La escritura más reciente de cualquier cosa dentro de {@code p}, no sólo
     * de la carpeta misma.
     */
    private static long ultimaEscritura(Path p) {
        try (Stream<Path> w = Files.walk(p)) {
            long max = 0;
            for (Path q : (Iterable<Path>) w::iterator) {
                // The walk includes p itself and everything below it. A folder touched 30 hours
                // ago that holds a file written 2 hours ago is kept.
                max = Math.max(max, Files.getLastModifiedTime(q).toMillis());
            }
            return max;
        } catch (IOException | RuntimeException e) {
            // An unreadable entry counts as written just now, so a read error never leads to
            // deletion.
            return System.currentTimeMillis(); // no se pudo leer: se trata como reciente
        }
    }

    /**
     * Poda la caché de actualizaciones: borra las carpetas de apps sin versión
     * pendiente y, en las demás, todo menos el {@code .7z} (o su {@code .7z.part})
     * de la versión pendiente.
     */
    static void podarCache(Path updates, Map<String, String> pendientes) {
        final List<Path> apps;
        try (Stream<Path> s = Files.list(updates)) {
            apps = s.filter(Files::isDirectory).toList();
        } catch (IOException e) { return; }
        for (Path app : apps) {
            String version = pendientes.get(app.getFileName().toString());
            if (version == null) {
                InstallerService.cleanup(app); // sin versión pendiente
                continue;
            }
            try (Stream<Path> s = Files.list(app)) {
                for (Path f : s.toList()) {
                    String n = f.getFileName().toString();
                    if (n.equals(version + ".7z") || n.equals(version + ".7z.part")) continue;
                    Files.deleteIfExists(f);
                }
            } catch (IOException ignorado) { /* el próximo barrido reintenta */ }
        }
    }

    /**
     * Los Java que tienen una carpeta hermana más nueva de la misma familia
     * (mismo prefijo y sufijo alrededor de la versión), cada uno con esa más nueva.
     */
    static Map<Path, Path> javasViejos(Path javaDir) {
        Map<String, Path> masNueva = new LinkedHashMap<>();
        final List<Path> carpetas;
        try (Stream<Path> s = Files.list(javaDir)) {
            carpetas = s.filter(Files::isDirectory)
                    .filter(c -> !c.getFileName().toString().startsWith("."))
                    .sorted().toList();
        } catch (IOException e) { return Map.of(); }

        for (Path p : carpetas) {
            Matcher m = CARPETA_JAVA.matcher(p.getFileName().toString());
            if (!m.matches()) continue;
            // The family key is the text around the version. "zulu-17.0.9-mac" and
            // "zulu-21.0.1-mac" share the key "zulu-|-mac", and the merge keeps the 21.0.1 folder.
            // "zulu-21.0.1-win" is a separate family.
            masNueva.merge(m.group(1) + "|" + m.group(3), p,
                    (a, b) -> VersionComparator.isNewer(version(b), version(a)) ? b : a);
        }
        Map<Path, Path> viejos = new LinkedHashMap<>();
        for (Path p : carpetas) {
            Matcher m = CARPETA_JAVA.matcher(p.getFileName().toString());
            if (!m.matches()) continue;
            Path nueva = masNueva.get(m.group(1) + "|" + m.group(3));
            // Only strictly older folders are returned. The newest of each family, and any folder
            // with an equal version, stays.
            if (VersionComparator.isNewer(version(nueva), m.group(2))) viejos.put(p, nueva);
        }
        return viejos;
    }

    private static String version(Path carpeta) {
        Matcher m = CARPETA_JAVA.matcher(carpeta.getFileName().toString());
        return m.matches() ? m.group(2) : "";
    }

    /**
     * Borra lo apartado con {@code .retirar-} en barridos anteriores y retira
     * los Java que tienen una versión más nueva de la misma familia.
     */
    static void retirarJavasViejos(Path javaDir) {
        if (!Files.isDirectory(javaDir)) return;
        try (Stream<Path> s = Files.list(javaDir)) {
            // Leftovers from earlier sweeps are deleted before new folders are set aside.
            s.filter(p -> p.getFileName().toString().startsWith(RETIRANDO)).toList()
                    .forEach(InstallerService::cleanup);
        } catch (IOException ignorado) { /* se reintenta en el próximo barrido */ }
        javasViejos(javaDir).forEach(DiskCleanup::retirar);
    }

    static boolean retirar(Path viejo, Path nuevo) {
        // Checked before the lock, so a folder in use is kept even when no other write is running.
        if (enUso(viejo)) return false;
        Path apartado = viejo.resolveSibling(RETIRANDO + viejo.getFileName());

        // No se retira nada mientras otra escritura de componentes está en curso.
        if (!DependencyResolver.ESCRITURA.tryLock()) return false;
        try {
            if (!arranca(nuevo)) {
                // Si la nueva no arranca, la vieja se conserva.
                System.err.println("[Limpieza] " + nuevo.getFileName()
                        + " no arrancó: se conserva " + viejo.getFileName());
                return false;
            }
            // Moving first takes the real name away at once. If the deletion below stops halfway,
            // the leftover keeps the prefix and the next sweep removes it.
            Files.move(viejo, apartado);
        } catch (IOException e) {
            return false;
        } finally {
            DependencyResolver.ESCRITURA.unlock();
        }
        // Deletion runs after the lock is released, because the folder no longer carries its real
        // name.
        InstallerService.cleanup(apartado);
        System.out.println("[Limpieza] Java viejo retirado: " + viejo.getFileName());
        return true;
    }

    /**
     * ¿Corre alguna JVM desde esta carpeta? La propia ({@code java.home}) o
     * cualquier proceso cuyo comando empiece por ella.
     */
    static boolean enUso(Path carpeta) {
        // The trailing separator keeps folder "jdk-21" from matching a process running from
        // "jdk-21.0.1". Both sides are lowercased, so case is ignored.
        String prefijo = carpeta.toAbsolutePath().normalize().toString().toLowerCase()
                + File.separator;
        if ((System.getProperty("java.home", "") + File.separator).toLowerCase()
                .startsWith(prefijo)) return true;
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().command()
                .map(c -> c.toLowerCase().startsWith(prefijo)).orElse(false));
    }

    /** ¿Arranca la JVM de esta carpeta? Corre {@code java -version} con 30 s de límite. */
    private static boolean arranca(Path carpeta) {
        boolean windows = PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS;
        // When Contents/Home exists it is used as the Java home; otherwise the folder itself is.
        Path home = Files.isDirectory(carpeta.resolve("Contents/Home"))
                ? carpeta.resolve("Contents/Home") : carpeta;
        // En Windows, una carpeta sin bin/javaw.exe no se da por buena.
        if (windows && !Files.isRegularFile(home.resolve("bin/javaw.exe"))) return false;
        try {
            Process p = new ProcessBuilder(
                            home.resolve("bin").resolve(windows ? "java.exe" : "java").toString(),
                            "-version")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // A JVM that has not exited within 30 s is killed and counts as not starting.
            if (!p.waitFor(30, TimeUnit.SECONDS)) { p.destroyForcibly(); return false; }
            return p.exitValue() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Deja sólo los {@link #CRASH_LOGS_A_CONSERVAR} crash logs
     * ({@code hs_err_pid*.log}, {@code replay_pid*.log}) más recientes.
     */
    static void podarCrashLogs(Path dir) {
        try (Stream<Path> s = Files.list(dir)) {
            List<Path> viejos = s.filter(p -> {
                        String n = p.getFileName().toString();
                        return (n.startsWith("hs_err_pid") || n.startsWith("replay_pid"))
                                && n.endsWith(".log");
                    })
                    .sorted(Comparator
                            .comparingLong((Path p) -> p.toFile().lastModified()).reversed())
                    .skip(CRASH_LOGS_A_CONSERVAR)
                    .toList();
            for (Path p : viejos) Files.deleteIfExists(p);
        } catch (IOException ignorado) { /* el directorio no estaba */ }
    }
}
