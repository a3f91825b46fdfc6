package gt.asistec.toolbox.service;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.util.AppCloseLog;
import gt.asistec.toolbox.util.DownloadFormat;
import gt.asistec.toolbox.util.OverlayTx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

/**
 * Ejecuta la actualización de una app una vez resuelto el artefacto: descargar → aplicar
 * (cerrando la app si hace falta). La decisión de QUÉ artefacto y CUÁNDO queda fuera de esta clase.
 */
public class AppUpdateExecutor {

    /**
     * This class holds only static helpers and is never instantiated.
     */
    private AppUpdateExecutor() {}

    /**
     * Vuelve a cargar la app desde el registro y elige su artefacto con {@code pick}.
     *
     * @throws IOException si el registro fresco no trae artefacto con URL.
     */
    public static Artifact pickFresh(AppInfo app, Function<AppInfo, Artifact> pick, String noneMsg) throws Exception {
        // This does a full registry reload. Without a session it reads the mock.
        AppInfo fresh = new AppRegistryService().loadAppFresh(app.id);
        Artifact art = fresh != null ? pick.apply(fresh) : null;
        // An app that left the registry, a null pick, or a blank URL all give the same IOException
        // with noneMsg.
        if (art == null || art.url == null || art.url.isBlank()) {
            throw new IOException(noneMsg);
        }
        // Only the update field is copied back to the caller's app. Its other fields keep their
        // old values.
        if (fresh.update != null) app.update = fresh.update;
        return art;
    }

    public static Path downloadWithRetry(AppInfo app, Path dest, String phase, Artifact initial,
                                          Function<AppInfo, Artifact> pick, String noneMsg, ProgressSink sink) throws Exception {
        // There is exactly one retry. It uses a freshly picked artifact, so the URL, hash and
        // signature may differ from the first attempt.
        try {
            return doDownload(initial.url, initial.sha256, initial.signature, dest, phase, sink,
                    new DownloadService.Telemetry(app.id, initial.version, DownloadService.fileName(initial.url)));
        } catch (Exception firstFail) {
            Artifact again;
            try {
                again = pickFresh(app, pick, noneMsg);
            } catch (Exception reFetch) {
                // If the re-fetch fails, the caller sees the original download error, not the
                // re-fetch error.
                throw firstFail;
            }
            // A failure here is not caught and goes straight to the caller.
            return doDownload(again.url, again.sha256, again.signature, dest, phase, sink,
                    new DownloadService.Telemetry(app.id, again.version, DownloadService.fileName(again.url)));
        }
    }

    /**
     * Descarga con progreso hacia {@link ProgressSink}.
     */
    public static Path doDownload(String url, String sha, String signature, Path dest, String phase,
                                   ProgressSink sink, DownloadService.Telemetry telemetry) throws Exception {
        // The sink is reset so the new phase does not show the previous phase's progress.
        if (sink != null) { sink.phase(phase); sink.progress(0.0); sink.stats(""); }
        try {
            return DownloadService.downloadTracked(url, sha, signature, dest,
                    pr -> {
                        if (sink != null) {
                            sink.progress(pr.fraction());
                            sink.stats(DownloadFormat.stats(pr));
                        }
                    },
                    telemetry).get();
        } catch (ExecutionException ee) {
            // Se relanza la causa real, no el envoltorio.
            Throwable c = ee.getCause() != null ? ee.getCause() : ee;
            // Callers receive a plain Exception. The real exception is kept as its cause, and its
            // message is copied over.
            throw new Exception(c.getMessage(), c);
        }
    }

    /**
     * Borra el directorio temporal de descarga si es nuestro (asistec-upd-* / asistec-autoupd-*).
     */
    static void descartarTemporal(Path file) {
        Path dir = file.getParent();
        String n = dir != null ? dir.getFileName().toString() : "";
        // Only folders with these prefixes are deleted. A file without a parent folder leaves
        // everything in place.
        if (n.startsWith("asistec-upd-") || n.startsWith("asistec-autoupd-")) {
            InstallerService.cleanup(dir);
        }
    }

    /** Adaptador de progreso. */
    public interface ProgressSink { void phase(String p); void progress(double f); void stats(String s); }

    /**
     * Resultado de una aplicación EXITOSA.
     *
     * @param weClosedIt si fuimos nosotros quienes cerramos la app (y por tanto se relanzó).
     */
    public record ApplyResult(AppManifest manifest, boolean weClosedIt) {}

    /**
     * Instala el artefacto ya descargado: cierre si hace falta → respaldo de configuración →
     * librerías pendientes → aplicar → versión persistida → relanzar si se cerró → quitar el
     * pendiente. Al terminar borra el archivo descargado.
     *
     * FAIL-SAFE: si no se aplicó y fuimos nosotros quienes cerramos la app, se relanza con el
     * manifest previo.
     *
     * @throws InstallerService.UpdateAbortedException si la actualización se abortó, p.ej. porque
     *         la app no se pudo cerrar.
     */
    public static ApplyResult apply(AppInfo app, Path installDir, Path file,
                                     AppCloseService.CloseUi ui, ProgressSink sink) throws Exception {
        if (sink != null) { sink.phase("Instalando " + app.name + "…"); sink.progress(0.0); sink.stats(""); }
        // This is read before anything is closed or written. The fail-safe relaunch needs the
        // version that was running before.
        AppManifest before = null; // manifest PREVIO: volver a lanzar tras abortar
        try { before = InstallerService.loadManifest(app.id); } catch (Exception ign) {
            // Sin manifest previo el fail-safe puede no tener con qué relanzar: dejar rastro.
            AppCloseLog.log(app.id,
                    "no se pudo leer el manifest previo: " + ign.getMessage());
        }
        // Libs a refrescar, APLICADAS por la propia compuerta ANTES que el binario de la app.
        DependencyResolver.Lote libs = new DependencyResolver().prepararPendientes(app, paso -> {
            if (sink != null) sink.phase(paso);
        });
        // These are one-element arrays so the gate lambda can write values that the code after the
        // call reads.
        boolean[] weClosed = new boolean[]{false};
        AppCloseService.CloseOutcome[] motivo = new AppCloseService.CloseOutcome[1];
        boolean applied = false;
        try {
            AppManifest manifest = InstallerService.applyUpdate(file, app.id, app.folderName(),
                    app.isShared(), false,
                    p -> { if (sink != null) { sink.progress(p); sink.stats(Math.round(p * 100) + "%"); } },
                    (targets, dir) -> {
                        // Las libs participan de la MISMA sonda y el MISMO cierre acotado que la app.
                        List<Path> sonda = new ArrayList<>(targets);
                        // Lib destinations are probed together with the app files, so a process
                        // holding a lib is closed by the same close step.
                        sonda.addAll(libs.destinos());
                        AppCloseService.CloseResult r = closeIfNeeded(app, dir, sonda, ui, sink);
                        weClosed[0] = r.weClosedIt();
                        // Returning false stops the write. The close outcome is saved so the abort
                        // can carry it.
                        if (!r.canWrite()) { motivo[0] = r.outcome(); return false; }
                        // This runs after the app is closed and before any file is written.
                        backupBeforeWriting(app); // respaldo de configuración ANTES de escribir
                        if (!libs.isEmpty()) {
                            AppCloseLog.log(app.id,
                                    "aplicando librerías antes que la app: " + libs.resumen());
                            // Libs are written inside the gate, after the close and before the app
                            // binary.
                            libs.aplicar(sink == null ? null : sink::phase);
                            if (sink != null) sink.phase("Instalando " + app.name + "…");
                        }
                        return true;
                    });
            // This is set as soon as the write succeeds. A failure after this point no longer
            // triggers the fail-safe relaunch.
            applied = true;
            // This is confirmed before libs.close() in the finally block runs.
            libs.confirmar();
            // Persistir la versión SIN esperar al próximo check.
            app.installedVersion = manifest.version;
            if (weClosed[0]) relaunch(app, manifest);
            UpdateService svc = UpdateService.get();
            if (svc != null) svc.clearPending(app.id);
            CacheActualizaciones.olvidar(app.id, manifest.version);
            // El binario ya se copió a la instalación: no hace falta conservar el descargado.
            try { Files.deleteIfExists(file); } catch (Exception ign) {}
            return new ApplyResult(manifest, weClosed[0]);
        } catch (InstallerService.UpdateAbortedException aborted) {
            // A missing close outcome means the abort did not come from the gate, so it is
            // rethrown unchanged.
            if (motivo[0] != null) {
                // Se propaga el motivo del cierre junto con el aborto.
                AppCloseLog.log(app.id,
                        "actualización abortada · motivo=" + motivo[0]);
                throw new InstallerService.UpdateAbortedException(aborted.getMessage(), motivo[0]);
            }
            throw aborted;
        } finally {
            // Libs SIN aplicar (aborto/fallo): se descarta el staging.
            libs.close();
            descartarTemporal(file);
            // The app is relaunched only when this code closed it and nothing was applied.
            if (weClosed[0] && !applied) {
                AppCloseLog.log(app.id,
                        "la actualización no se aplicó → se relanza la app que cerramos");
                AppManifest m = before;
                // Without the earlier manifest, the one currently on disk is used instead.
                if (m == null) try { m = InstallerService.loadManifest(app.id); } catch (Exception ignored) {}
                if (m != null) {
                    try { InstallerService.launch(app.id, m); }
                    catch (Exception le) {
                        System.err.println("[update] no se pudo relanzar " + app.name + ": " + le.getMessage());
                        AppCloseLog.log(app.id, "FALLO al relanzar tras update fallida: " + le.getMessage());
                    }
                } else {
                    AppCloseLog.log(app.id, "FALLO al relanzar: no hay manifest legible");
                }
            }
        }
    }

    /** Compuerta de cierre COMPARTIDA: sonda de archivos bloqueados o cierre acotado. */
    private static AppCloseService.CloseResult closeIfNeeded(AppInfo app, Path installDir, List<Path> targets,
                                                              AppCloseService.CloseUi ui, ProgressSink sink) {
        // Sin auto-cierre permitido solo se sondea qué archivos están bloqueados; no se cierra nada.
        if (!app.autoCloseAllowed()) {
            // With auto-close disabled, the gate only probes the files. No process is closed.
            List<Path> locked = OverlayTx.probeAside(targets);
            AppCloseLog.log(app.id, "auto-cierre DESACTIVADO (closePolicy="
                    + app.closePolicy + ") · bloqueados=" + locked.size());
            // No locked files means NOT_RUNNING; any lock means DISABLED. weClosedIt is always
            // false here.
            return new AppCloseService.CloseResult(
                    locked.isEmpty() ? AppCloseService.CloseOutcome.NOT_RUNNING
                            : AppCloseService.CloseOutcome.DISABLED, false, List.of(), locked);
        }
        // A progress of -1 marks the bar as indeterminate while the app is closing.
        if (sink != null) { sink.phase("Cerrando " + app.name + "…"); sink.progress(-1); } // indeterminado
        return AppCloseService.closeForUpdate(app.id, app.name, installDir, targets, ui);
    }

    /** Respaldo de CONFIGURACIÓN antes de escribir la carpeta. Solo con sesión iniciada; un
     *  fallo no frena la actualización. */
    private static void backupBeforeWriting(AppInfo app) {
        // Without a session there is no backup, and the update still goes ahead.
        if (!AuthService.isLoggedIn()) return;
        try {
            BackupService.backup(app.id);
            AppCloseLog.log(app.id, "respaldo de configuración OK antes de actualizar");
        } catch (Exception e) { // avisar y proseguir (no frena)
            AppCloseLog.log(app.id,
                    "respaldo de configuración omitido (no aplica o no se pudo, no bloquea): " + e.getMessage());
        }
    }

    /** Relanza la app por el lanzador del manifest. */
    private static void relaunch(AppInfo app, AppManifest manifest) {
        try {
            InstallerService.launch(app.id, manifest);
            AppCloseLog.log(app.id, "relanzada tras actualizar (por su lanzador del manifest)");
        }
        catch (Exception le) {
            System.err.println("Relaunch tras update falló: " + le.getMessage());
            AppCloseLog.log(app.id, "FALLO al relanzar tras actualizar: " + le.getMessage());
        }
    }
}
