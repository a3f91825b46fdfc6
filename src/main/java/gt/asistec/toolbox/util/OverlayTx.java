/*
 * Gives an install or update an undo log over the app folder. Existing files that will be
 * overwritten or removed are first moved into a hidden temporary folder next to the install
 * folder, and files the installer creates are recorded. The expected order is begin, stageAside,
 * then trackCreated for each new file, then commit. close runs rollback, which does nothing after
 * a commit because the terminada flag is already set. Each step writes a line to AppCloseLog.
 */
package gt.asistec.toolbox.util;

import gt.asistec.toolbox.service.FileInUseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Transacción sobre la carpeta de una app: los archivos que la instalación va a
 * reemplazar o quitar se apartan primero a una carpeta oculta hermana (mismo
 * sistema de archivos, así moverlos es un simple renombre) y se guardan los
 * archivos nuevos que la instalación crea. {@link #commit()} descarta lo
 * apartado; {@link #rollback()} borra lo escrito y devuelve cada archivo
 * apartado a su lugar, así una actualización fallida deja entera la versión anterior.
 */
public final class OverlayTx implements AutoCloseable {

    private final String appId;
    private final String version;
    private final Path installDir;
    /** Carpeta de lo apartado; se crea con el primer archivo apartado. */
    private Path staging;
    /** Ruta original → ruta apartada, en el orden en que se apartaron. */
    private final Map<Path, Path> apartados = new LinkedHashMap<>();
    /**
     * Absolute, normalized paths the installer wrote; insertion order is kept and duplicates are
     * ignored.
     */
    private final Set<Path> creados = new LinkedHashSet<>();
    /**
     * Set by the first commit or rollback, so whichever comes later, including the one from close,
     * returns at once.
     */
    private boolean terminada;

    private OverlayTx(String appId, String version, Path installDir) {
        this.appId = appId;
        this.version = version;
        // Normalized here so startsWith and relativize in stageAside compare like with like
        // against the normalized targets.
        this.installDir = installDir.toAbsolutePath().normalize();
    }

    /** Abre la transacción de {@code appId} hacia {@code version} sobre {@code installDir}. */
    public static OverlayTx begin(String appId, String version, Path installDir) throws IOException {
        OverlayTx tx = new OverlayTx(appId, version, installDir);
        AppCloseLog.log(appId, "transacción abierta → " + version + " en " + tx.installDir);
        return tx;
    }

    /**
     * Aparta los archivos existentes de {@code targets} y {@code extra}, conservando su
     * ruta relativa a la carpeta. Si uno no se puede mover, devuelve a su lugar lo ya
     * apartado en esta llamada y lanza.
     *
     * @throws FileInUseException con el archivo que no se pudo apartar
     */
    public void stageAside(List<Path> targets, List<Path> extra) throws IOException {
        List<Path> todos = new ArrayList<>(targets);
        if (extra != null) todos.addAll(extra);
        List<Path> movidos = new ArrayList<>();
        for (Path t : todos) {
            Path orig = t.toAbsolutePath().normalize();
            // Files already staged in an earlier call, and paths that are missing or are
            // directories, are skipped, so overlapping lists across calls stage each file once.
            if (apartados.containsKey(orig) || !Files.isRegularFile(orig)) continue;
            if (!orig.startsWith(installDir)) {
                throw new IOException("Archivo fuera de la carpeta de la app: " + orig);
            }
            // Created lazily in the install folder's parent, so the move stays on the same file
            // system; the name starts with a dot, the folder name and ".tx-", plus a random
            // suffix.
            if (staging == null) {
                staging = Files.createTempDirectory(installDir.getParent(),
                        "." + installDir.getFileName() + ".tx-");
            }
            // Keeps the relative layout: installDir/lib/a.jar goes to staging/lib/a.jar, which
            // devolver relies on to put it back.
            Path dest = staging.resolve(installDir.relativize(orig));
            try {
                Files.createDirectories(dest.getParent());
                Files.move(orig, dest);
            } catch (IOException e) {
                AppCloseLog.log(appId, "no se pudo apartar " + orig + " (¿en uso?): " + e.getMessage()
                        + " → se devuelven " + movidos.size() + " archivo(s) ya apartados");
                // Only files moved in this call are returned, newest first; files from earlier
                // calls stay staged. A file that can't be returned stays in apartados, so a later
                // rollback tries it again.
                for (int i = movidos.size() - 1; i >= 0; i--) {
                    if (devolver(movidos.get(i))) apartados.remove(movidos.get(i));
                }
                throw new FileInUseException(orig, e);
            }
            // Recorded only after the move succeeded, so apartados never names a file that wasn't
            // moved.
            apartados.put(orig, dest);
            movidos.add(orig);
        }
        AppCloseLog.log(appId, "apartados " + movidos.size() + " archivo(s) hasta confirmar");
    }

    /** Registra un archivo que la instalación creó (no existía antes). */
    public void trackCreated(Path file) {
        creados.add(file.toAbsolutePath().normalize());
    }

    /** Da por buena la instalación: borra lo apartado. */
    public void commit() {
        if (terminada) return;
        terminada = true;
        borrarStaging();
        AppCloseLog.log(appId, "transacción confirmada (" + version + "): "
                + apartados.size() + " apartado(s), " + nuevos() + " nuevo(s)");
    }

    /** Deshace la instalación: borra lo creado y lo escrito encima, y devuelve lo apartado. */
    public void rollback() {
        if (terminada) return;
        terminada = true;
        int fallas = 0;
        // New files go first; if one sits where a staged file lived, devolver later overwrites
        // that spot anyway with REPLACE_EXISTING.
        for (Path c : creados) {
            try { Files.deleteIfExists(c); } catch (IOException e) { fallas++; }
        }
        List<Path> orden = new ArrayList<>(apartados.keySet());
        // Staged files go back in the reverse of the order they were staged.
        for (int i = orden.size() - 1; i >= 0; i--) {
            if (!devolver(orden.get(i))) fallas++;
        }
        // Solo se borra lo apartado si todo volvió a su lugar: si no, ahí queda la única copia.
        if (fallas == 0) borrarStaging();
        AppCloseLog.log(appId, "transacción revertida (" + version + "): " + apartados.size()
                + " archivo(s) devueltos, " + nuevos() + " nuevo(s) borrados"
                + (fallas > 0 ? ", " + fallas + " falla(s); lo apartado queda en " + staging : ""));
    }

    /** Cierra la transacción: si no se confirmó, se revierte. */
    @Override
    public void close() {
        rollback();
    }

    /**
     * Archivos que no se pueden apartar (los bloquea otro proceso): se prueba a
     * renombrar cada uno y a devolverlo enseguida.
     */
    public static List<Path> probeAside(List<Path> files) {
        // Tests for locks without a transaction: each file is renamed to a sibling with the
        // ".asistec-sonda" suffix and then back. A failed first rename marks the file as blocked.
        // A failed return also marks it and leaves it under the probe name.
        List<Path> bloqueados = new ArrayList<>();
        for (Path f : files) {
            if (!Files.isRegularFile(f)) continue;
            Path prueba = f.resolveSibling(f.getFileName() + ".asistec-sonda");
            try {
                Files.move(f, prueba);
            } catch (IOException e) {
                bloqueados.add(f);
                continue;
            }
            try {
                Files.move(prueba, f);
            } catch (IOException e) {
                System.err.println("[tx] no se pudo devolver " + f + " tras la sonda: " + e.getMessage());
                bloqueados.add(f);
            }
        }
        return bloqueados;
    }

    /** Vuelve a poner en su lugar un archivo apartado, reemplazando lo que se haya escrito ahí. */
    private boolean devolver(Path orig) {
        Path dest = apartados.get(orig);
        try {
            // The install may have removed the parent folder, so it is recreated before the move
            // back.
            Files.createDirectories(orig.getParent());
            Files.move(dest, orig, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            System.err.println("[tx] no se pudo devolver " + orig + ": " + e.getMessage());
            return false;
        }
    }

    /** Archivos creados que no reemplazan a uno apartado. */
    private long nuevos() {
        // E.g. 3 created paths, one of which replaced a staged file, counts as 2 new.
        return creados.stream().filter(c -> !apartados.containsKey(c)).count();
    }

    private void borrarStaging() {
        if (staging == null || !Files.exists(staging)) return;
        try (Stream<Path> s = Files.walk(staging)) {
            // Reverse path order puts children before their parents, so each folder is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        } catch (IOException e) {
            System.err.println("[tx] no se pudo borrar " + staging + ": " + e.getMessage());
        }
    }
}
