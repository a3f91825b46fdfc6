package gt.asistec.toolbox.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.controller.AppActionController;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.model.ToolboxRelease;
import gt.asistec.toolbox.ui.SelfUpdateToast;
import gt.asistec.toolbox.util.AppCloseLog;
import gt.asistec.toolbox.util.DownloadFormat;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.VersionComparator;

import java.awt.TrayIcon;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

/**
 * Servicio en background que verifica actualizaciones periódicamente.
 * Muestra notificaciones en el tray cuando hay updates pendientes.
 */
public class UpdateService {

    /** Instancia viva del servicio (la registra {@link #start}) para consultas globales. */
    private static UpdateService instance;
    public static UpdateService get() { return instance; }

    private static final int CHECK_INTERVAL_MINUTES = 30; // cada 30 min
    private static final int REMIND_INTERVAL_MINUTES = 5;

    /**
     * The single daemon thread runs periodic cycles, checkNow requests and snooze re-checks one at
     * a time, so they never overlap, and it does not keep the JVM alive on exit.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "update-checker");
        t.setDaemon(true);
        return t;
    });

    private TrayService trayService;
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    /** Guard de auto-actualización del ToolBox en curso: con compareAndSet, dos ciclos
     *  no arrancan cada uno su propio applyUpdate. */
    private final AtomicBoolean selfUpdating = new AtomicBoolean(false);
    /**
     * Volatile because the check thread writes it and maybeAutoUpdateOrPrompt reads it, which can
     * also run from JavaFX callbacks and prompt workers.
     */
    private volatile boolean selfUpdatePending;
    private final AppRegistryService registryService = new AppRegistryService();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Una actualización ya descargada lista para instalarse.
     */
    public record PendingUpdate(String version, String changelog, Path file) {}

    /** appId → actualización pre-descargada esperando ser instalada. */
    private final Map<String, PendingUpdate> ready =
            new ConcurrentHashMap<>();
    /** appId@version ya notificadas por tray (evita spam). */
    private final Set<String> notified =
            ConcurrentHashMap.newKeySet();
    /** Cuándo se prometió un "Recordar en 30 min" por appId (en memoria para la sesión actual). */
    private final Map<String, Instant> snoozedUntil = new ConcurrentHashMap<>();
    /** Cola FIFO de apps con actualización pendiente esperando su turno de prompt.
     *  Garantiza que dos updates simultáneos no abran dos ventanas superpuestas. */
    private final Deque<AppInfo> promptQueue = new ArrayDeque<>();
    private final AtomicBoolean promptShowing = new AtomicBoolean(false);
    /** Minutos que se pospone el modal. Override con -Dasistec.snoozeMinutes=N.
     *  El snooze también se persiste en {@link AppConfig}, así sobrevive a reinicios del ToolBox. */
    private static final long SNOOZE_MINUTES = Long.getLong("asistec.snoozeMinutes", 30);

    /** Pre-descarga pendiente para {@code appId} (o {@code null}). */
    public PendingUpdate pendingUpdate(String appId) { return ready.get(appId); }

    /** ¿Hay una actualización ya descargada lista para instalar? */
    public boolean isUpdateReady(String appId) {
        PendingUpdate p = ready.get(appId);
        // A stale entry whose file was removed from disk counts as not ready, even though it stays
        // in the map.
        return p != null && p.file() != null && Files.exists(p.file());
    }

    /** Tras instalar {@code appId}, elimina su pre-descarga pendiente y el error anotado
     *  (ya no aplica, está al día). */
    public void clearPending(String appId) {
        ready.remove(appId);
        // The recorded error is dropped as well, so pendiente() reports nothing for the app
        // afterwards.
        ultimoError.remove(appId);
    }

    public void start(TrayService tray) {
        this.trayService = tray;
        // get() returns null until start has run.
        instance = this;
        // Si esta sesión arrancó porque el ToolBox acaba de auto-instalarse una versión
        // nueva, confirmarlo para que el usuario sepa que la actualización sí se aplicó.
        announceSelfUpdateIfJustUpdated();
        // Primera comprobación al arrancar, luego cada CHECK_INTERVAL_MINUTES
        scheduler.scheduleAtFixedRate(this::checkUpdates, 0, CHECK_INTERVAL_MINUTES, TimeUnit.MINUTES);
        // Recordatorio de pendientes cada REMIND_INTERVAL_MINUTES.
        scheduler.scheduleAtFixedRate(this::remindIfPending,
                REMIND_INTERVAL_MINUTES, REMIND_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    /** Muestra una notificación en el tray, si hay tray. */
    public void notifyTray(String title, String message, TrayIcon.MessageType type) {
        // trayService is null until start, so calls made before then are dropped silently.
        if (trayService != null) {
            trayService.showNotification(title, message, type);
        }
    }

    /**
     * Si el ToolBox registró un auto-update en {@code lastSelfUpdateAttempt} y la versión
     * que arrancó ahora ya coincide, el reemplazo se completó: mostramos el aviso
     * "se actualizó a la vX" (con el primer ítem del changelog empotrado) y limpiamos el
     * flag. Un fallo al guardar la configuración se ignora.
     */
    private void announceSelfUpdateIfJustUpdated() {
        String attempted = AppConfig.get("lastSelfUpdateAttempt", "");
        // The marker matches the running version only when the new JAR actually started, so this
        // branch handles the success case.
        if (!attempted.isBlank() && attempted.equals(AppConfig.TOOLBOX_VERSION)) {
            // Esta versión ya está corriendo: registrar la instalación exitosa del ToolBox
            // y confirmar al usuario.
            HistoryService.record(
                    "asistec-toolbox", "AsisTec ToolBox", "UPDATE",
                    AppConfig.TOOLBOX_VERSION, true, null);
            if (!AppConfig.silentUpdate()) {
                String resumen = changelogResumen(AppConfig.TOOLBOX_VERSION);
                String msg = "Ya estás en la v" + AppConfig.TOOLBOX_VERSION
                        + (resumen.isBlank() ? " — más fresco que nunca." : ". Novedad: " + resumen);
                notifyTray("AsisTec ToolBox se actualizó", msg, TrayIcon.MessageType.INFO);
            }
            // Consumir el marcador (éxito): próximas sesiones ya no se reconfirman.
            AppConfig.set("lastSelfUpdateAttempt", "");
            AppConfig.set("lastSelfUpdateJar", "");
            try {
                AppConfig.save();
            } catch (Exception ignore) { /* best-effort */ }
            return;
        }
        // Quedó el marcador pero el JAR sigue siendo el mismo que cuando se intentó: el
        // relanzador no llegó a reemplazarlo. Se limpia el marcador para rehabilitar el
        // reintento en vez de silenciarlo para siempre.
        String huella = AppConfig.get("lastSelfUpdateJar", "");
        // The same fingerprint as when the attempt was made means the JAR on disk was never
        // replaced. Clearing the markers lets the anti-loop check in checkToolboxSelfUpdate allow
        // another attempt.
        if (!attempted.isBlank() && !huella.isBlank()
                && huella.equals(SelfUpdateService.jarFingerprint())) {
            System.out.println("El intento de auto-update a " + attempted
                    + " no llegó a reemplazar el JAR (el relanzador no terminó): se rehabilita el reintento.");
            AppConfig.set("lastSelfUpdateAttempt", "");
            AppConfig.set("lastSelfUpdateJar", "");
            try {
                AppConfig.save();
            } catch (Exception ignore) { /* best-effort */ }
        }
    }

    /** Primer ítem del changelog de la versión dada (empotrado), o "". Best-effort. */
    @SuppressWarnings("unchecked")
    private String changelogResumen(String version) {
        try (InputStream in = getClass().getResourceAsStream("/gt/asistec/toolbox/changelog.json")) {
            if (in == null) return "";
            List<Map<String, Object>> versions = MAPPER.readValue(in, new TypeReference<List<Map<String, Object>>>() {});
            for (Map<String, Object> v : versions) {
                // String.valueOf lets numeric or missing "version" fields be compared; a missing
                // one becomes "null" and never matches.
                if (version.equals(String.valueOf(v.get("version")))
                        && v.get("items") instanceof List<?> items && !items.isEmpty()) {
                    return String.valueOf(items.get(0));
                }
            }
        } catch (Exception ignore) { /* best-effort */ }
        return "";
    }

    /**
     * Ejecuta una verificación inmediata, fuera del ciclo periódico.
     *
     * @return la verificación encolada, para esperar a que termine
     */
    public Future<?> checkNow() {
        // Queued on the same single thread, so it waits behind a cycle that is already running.
        return scheduler.submit(this::checkUpdates);
    }

    /**
     * "Actualizar" pedido por el usuario desde la tienda: se olvida su "Recordar más tarde"
     * y entra a la misma política que el chequeo ({@link #maybeAutoUpdateOrPrompt}).
     */
    public void actualizarAhora(AppInfo app) {
        snoozedUntil.remove(app.id);
        AppConfig.setSnoozedUntil(app.id, 0);
        Thread t = new Thread(() -> maybeAutoUpdateOrPrompt(app), "update-now");
        t.setDaemon(true);
        t.start();
    }

    public int getPendingCount() { return pendingCount.get(); }

    public void shutdown() {
        // Interrupts the running cycle and drops any pending snooze re-checks.
        scheduler.shutdownNow();
    }

    /**
     * Una pasada de chequeo, protegida: el {@code ScheduledExecutorService} suprime todas
     * las ejecuciones futuras si una sola lanza excepción. Con el guard, un ciclo fallido
     * se loguea y el siguiente arranca normal.
     */
    private void checkUpdates() {
        // Limpieza de disco aislada: un fallo acá no debe abortar el chequeo de actualizaciones.
        try {
            // Cleanup runs before every check, including checkNow.
            DiskCleanup.barrer();
        } catch (Throwable t) {
            System.err.println("[Limpieza] falló: " + t);
        }
        try {
            checkUpdatesUnguarded();
        } catch (Throwable t) {
            System.err.println("Ciclo de chequeo de actualizaciones falló: " + t);
        }
    }

    /**
     * Cuerpo real del chequeo (ver {@link #checkUpdates} por qué corre envuelto).
     * Con sesión activa usa el catálogo del servidor; sin sesión, o si el servidor no
     * responde, cae al catálogo mock.
     */
    private void checkUpdatesUnguarded() {
        // Auto-update check FIRST (skip the rest of the cycle if a self-update fires).
        selfUpdatePending = checkToolboxSelfUpdate();
        // While a self-update is running or about to run, app downloads and prompts are skipped
        // for this cycle.
        if (selfUpdatePending) return;

        try {
            boolean catalogoReal = false;
            List<AppInfo> apps;
            if (AuthService.isLoggedIn()) {
                try {
                    apps = registryService.loadFromServer();
                    // Set only when the server answered, so cache pruning below never runs against
                    // the mock catalog.
                    catalogoReal = true;
                } catch (AppRegistryService.SessionExpiredException revoked) {
                    // La sesión ya no es válida en el servidor: cerrar la sesión local,
                    // limpiar el estado y avisar al usuario.
                    try { AuthService.logout(); } catch (Exception ignore) {}
                    // The count and the ready map are reset, but notified and ultimoError keep
                    // their entries for the session.
                    pendingCount.set(0);
                    ready.clear();
                    if (trayService != null) {
                        trayService.clearBadge();
                        trayService.showNotification("Sesión cerrada",
                                "Tu cuenta de AsisTec ya no está activa. Inicia sesión nuevamente.",
                                TrayIcon.MessageType.WARNING);
                    }
                    return;
                } catch (Exception netErr) {
                    // Servidor no disponible: se usa el catálogo mock y NO se poda el cache
                    // con él (catalogoReal queda en false).
                    apps = registryService.loadFromMock();
                }
            } else {
                // Sin sesión: catálogo mock.
                apps = registryService.loadFromMock();
            }

            // This count includes utilities, while the pre-download list below excludes them.
            long updates = apps.stream().filter(AppInfo::hasUpdate).count();
            pendingCount.set((int) updates);

            if (updates > 0) {
                trayService.showUpdateBadge((int) updates);
            } else {
                trayService.clearBadge();
            }

            // Pre-download every non-utility app with an available update (unattended — no UI).
            List<AppInfo> aDescargar = apps.stream()
                    .filter(a -> a.hasUpdate() && !a.isUtility()
                            && a.update != null && a.update.url != null && !a.update.url.isBlank())
                    .toList();
            if (catalogoReal) {
                // Catálogo real del servidor: se puede podar el cache dejando solo las
                // versiones pendientes de descarga.
                Map<String, String> pendientes = new HashMap<>();
                for (AppInfo a : aDescargar) {
                    if (a.update.version != null) pendientes.put(a.id, a.update.version);
                }
                // pendientes maps appId to the version still wanted, for example "app-a" → "2.1".
                // The cache is pruned against it.
                DiskCleanup.podarCache(PlatformUtil.getAppDataDir().resolve("updates"), pendientes);
            }
            // Each app is handled in turn on this thread, so one slow download delays the apps
            // after it.
            for (AppInfo app : aDescargar) {
                ensureDownloaded(app);
            }

            // Sincronizar las utilidades instaladas con el catálogo.
            new DependencyResolver().syncInstalledUtilities(apps, null);

            // Heartbeat de última conexión.
            InventoryService.reportHeartbeat();
        } catch (Exception e) {
            System.err.println("Error buscando actualizaciones: " + e.getMessage());
        }
    }

    /**
     * Pre-descarga (sin UI) el instalador de {@code app} y lo deja en {@link #ready}.
     * Se corre en cada ciclo para todas las apps con update. Si ya hay un instalador
     * válido para la versión actual no vuelve a notificar ni a descargar
     * (idempotente entre ciclos). El update del ToolBox sale por otro camino.
     */
    private void ensureDownloaded(AppInfo app) {
        String appId = app.id;
        String version = app.update.version;
        if (version == null || version.isBlank()) return;

        // Ya tenemos este instalador listo para esta versión: nada que hacer.
        PendingUpdate cur = ready.get(appId);
        // Returning here also skips the prompt. Later prompts for an app that is already
        // downloaded come only from the snooze timer, the prompt queue or the retry button.
        if (cur != null && version.equals(cur.version())
                && cur.file() != null && Files.exists(cur.file())) {
            return;
        }

        try {
            // CacheActualizaciones reutiliza el instalador cacheado o lo descarga.
            Path file = CacheActualizaciones.obtener(appId, version, app.update.sha256,
                    dest -> DownloadService
                            .download(app.update.url, app.update.sha256, app.update.signature, dest, null,
                                    new DownloadService.Telemetry(
                                            appId, version, DownloadService.fileName(app.update.url)))
                            .get());
            // Si el archivo ya no está en disco, no se anota como "listo" para que se vuelva a bajar.
            if (!Files.exists(file)) {
                System.err.println("[Update] el archivo descargado desapareció: " + file);
                return;
            }
            ready.put(appId, new PendingUpdate(version, app.update.changelog, file));
            String key = appId + "@" + version;
            // add returns true only the first time a given appId@version is seen in this session,
            // so the tray message and inventory report fire once.
            if (notified.add(key)) {
                notifyTray("Actualización lista",
                        app.name + " v" + version + " está lista para actualizar.",
                        TrayIcon.MessageType.INFO);
                // Una app pasó a "actualización lista": reportar inventario (asíncrono).
                InventoryService.reportAsync();
            }
            // Con "Actualizar las apps automáticamente" apagado queda lista; se instala desde "Actualizar".
            if (AppConfig.autoUpdate()) maybeAutoUpdateOrPrompt(app);
        } catch (Exception e) {
            // Download failures come wrapped in ExecutionException by .get(), so the cause is
            // unwrapped to classify it.
            Throwable c = (e instanceof ExecutionException && e.getCause() != null)
                    ? e.getCause() : e;
            // Anotar la falla para que la pestaña Actualizaciones la explique.
            anotarError(app, version, CacheActualizaciones.completaRechazada(c) ? "sha256 no coincide"
                    : c instanceof CacheActualizaciones.TopeDescargas ? "tope de descargas (ya se bajó hoy)"
                            : "descarga: " + c.getMessage());
            System.err.println("[Update] no se pudo pre-descargar " + appId + " v" + version + ": " + c.getMessage());
        }
    }

    /** Última falla por app, para que la pestaña Actualizaciones explique por qué una app
     *  no instaló. appId → [version, msg]. */
    private final Map<String, String[]> ultimoError = new ConcurrentHashMap<>();

    /** Pendiente de una app: versión publicada + última falla anotada (o null). */
    public record Pendiente(String version, String error) {}

    /** ¿(versión publicada + error) para appId? — null si no hay nada pendiente. El error
     *  solo aplica si corresponde a la MISMA versión publicada (si cambió, ya no importa). */
    public Pendiente pendiente(String appId) {
        PendingUpdate p = ready.get(appId);
        String[] e = ultimoError.get(appId);
        if (p == null && e == null) return null;
        // If p is null then e is non-null here, because the case where both are null returned
        // above.
        String ver = p != null ? p.version() : e[0];
        // Example: ready holds v2.1 and the error was recorded for v2.0, so the error is hidden
        // and only "2.1" is reported.
        String err = (e != null && ver.equals(e[0])) ? e[1] : null;
        return new Pendiente(ver, err);
    }

    /** Registra el último error de descarga/instalación para {@code app@version}.
     *  Si cambió, reporta el inventario para que el portal muestre el motivo. */
    void anotarError(AppInfo app, String version, String motivo) {
        if (app == null || app.id == null || version == null) return;
        String[] nuevo = new String[]{version, motivo};
        String[] viejo = ultimoError.put(app.id, nuevo);
        // Both the version and the message are compared, so the same failure repeated each cycle
        // reports the inventory only once.
        boolean cambio = viejo == null || !Arrays.equals(viejo, nuevo);
        if (cambio) {
            InventoryService.reportAsync();
        }
    }

    /**
     * Policy for pre-downloaded APPS (utilities and the ToolBox itself are skipped).
     *  - App closed → silent install right away.
     *  - App open   → prompt the user with a modal: "Actualizar / Recordar en 30 min".
     *    If they hit "Recordar", we schedule a re-check after {@link #SNOOZE_MINUTES} minutes.
     *  Only one prompt is shown at a time; the rest wait in {@link #promptQueue}. */
    private void maybeAutoUpdateOrPrompt(AppInfo app) {
        // Utilities and the ToolBox never get this flow; the ToolBox uses checkToolboxSelfUpdate.
        if (app.id == null || app.isUtility() || "asistec-toolbox".equals(app.id)) return;
        if (selfUpdatePending) return;

        if (app.update != null && UpdateAttempts.blocked(app.id, app.update.version)) {
            // The flag is only set here; the prompt or silent install still proceeds.
            app.closeBlockedLocally = true;
        }

        // Snooze hecho por el modal en esta sesión (memoria).
        Instant until = snoozedUntil.get(app.id);
        // Si no hay en memoria, tomar el snooze persistido en AppConfig.
        if (until == null) {
            // A stored value of 0 means no snooze.
            long stored = AppConfig.snoozedUntil(app.id);
            if (stored > 0) until = Instant.ofEpochMilli(stored);
        }
        if (until != null) {
            // An active snooze returns before taking the prompt slot, so it never blocks other
            // apps.
            if (Instant.now().isBefore(until)) return;
            // Snooze expirado: limpiarlo y volver a preguntar.
            snoozedUntil.remove(app.id);
            // Setting 0 clears the persisted snooze, matching the "stored > 0" test above.
            AppConfig.setSnoozedUntil(app.id, 0);
        }

        // Serializar prompts: si ya hay uno mostrándose, encolar esta app y salir.
        // Cuando el actual se cierre, drenaremos la cola desde ahí.
        if (!promptShowing.compareAndSet(false, true)) {
            synchronized (promptQueue) {
                // Evitar duplicados si la misma app dispara dos veces en rápida sucesión.
                boolean already = promptQueue.stream().anyMatch(a -> a.id.equals(app.id));
                if (!already) promptQueue.addLast(app);
            }
            return;
        }

        Path installDir;
        // If the install dir cannot be resolved, the slot is released at once so the queue keeps
        // moving.
        try { installDir = InstallerService.installedDir(app.id); }
        catch (Exception e) { onPromptClosed(); return; }

        // A running app gets a modal so it is not closed under the user; a closed app is updated
        // without asking.
        if (AppProcessService.isRunning(installDir)) {
            Platform.runLater(() -> showUpdatePromptWindow(app));
        } else {
            Platform.runLater(() -> runSilentAutoUpdate(app, installDir));
        }
    }

    /** Drena el siguiente prompt de la cola. Llamado cuando se cierra la ventana del
     *  prompt actual o cuando no se pudo abrir. */
    private void onPromptClosed() {
        promptShowing.set(false);
        AppInfo next;
        // Polled under the same lock used for enqueueing. The next app then re-enters the full
        // policy, including its snooze check and compareAndSet.
        synchronized (promptQueue) { next = promptQueue.pollFirst(); }
        if (next != null) maybeAutoUpdateOrPrompt(next);
    }

    private void showUpdatePromptWindow(AppInfo app) {
        PendingUpdate pending = ready.get(app.id);
        // Prefers the pre-downloaded version, so the modal shows what will actually be installed.
        String version = pending != null ? pending.version()
                : (app.update != null ? app.update.version : "");
        String changelog = pending != null ? pending.changelog()
                : (app.update != null ? app.update.changelog : null);

        // Reuse AppActionController as the host window.
        AppActionController win = AppActionController.openWindow();
        // If the window cannot open, the slot is released instead of being held forever.
        if (win == null) { onPromptClosed(); return; }
        win.setApp(app);
        // Cuando la ventana se cierre, despachar el siguiente prompt encolado.
        win.setOnHiddenCallback(this::onPromptClosed);

        // Primary button starts the update; the secondary one snoozes it.
        win.beginUpdatePrompt(version, changelog,
                "Actualizar ahora",     () -> onPromptUpdateClicked(win, app),
                "Recordar en 30 minutos", () -> scheduleSnooze(app));
        win.showRestartWarning(app.name);
    }

    /** The user clicked "Actualizar ahora" on the modal. Runs the same pipeline used
     *  when the app is closed, so the progress UX is identical — just triggered by the user. */
    private void onPromptUpdateClicked(AppActionController win, AppInfo app) {
        win.showProgress();
        win.phase("Preparando actualización de " + app.name + "…");
        win.setProgress(-1);
        win.stats("");
        // Run the pipeline on a worker thread (closing the app may block for a while).
        Thread t = new Thread(() -> {
            Path installDir;
            try { installDir = InstallerService.installedDir(app.id); }
            catch (Exception e) {
                Platform.runLater(() -> win.finishError(
                        "No se encontró la instalación: " + e.getMessage(), null, null));
                return;
            }
            runSilentApply(win, app, installDir, false);
        }, "prompt-update");
        t.setDaemon(true);
        t.start();
    }

    /** Snooze: re-schedule this app to be re-evaluated in SNOOZE_MINUTES. The
     *  user explicitly chose "remind later", so we don't auto-update. */
    private void scheduleSnooze(AppInfo app) {
        // Auditoría: el admin debe ver en el portal que el usuario pospuso.
        HistoryService.record(app.id, app.name, "POSTPONED",
                app.update != null ? app.update.version : null, true, null);
        Instant until = Instant.now().plusSeconds(SNOOZE_MINUTES * 60);
        snoozedUntil.put(app.id, until);
        // Persistir para que sobreviva a reinicios del ToolBox.
        AppConfig.setSnoozedUntil(app.id, until.toEpochMilli());
        scheduler.schedule(() -> maybeAutoUpdateOrPrompt(app),
                SNOOZE_MINUTES, TimeUnit.MINUTES);
    }

    /** Updates a CLOSED app without asking: opens the progress window and goes
     *  straight to the apply pipeline. */
    private void runSilentAutoUpdate(AppInfo app, Path installDir) {
        AppActionController win = AppActionController.openWindow();
        if (win == null) { onPromptClosed(); return; }
        win.setApp(app);
        // Misma cola: cuando esta ventana se cierre, drena el siguiente prompt pendiente.
        win.setOnHiddenCallback(this::onPromptClosed);
        runSilentApply(win, app, installDir, true);
    }

    /** Shared tail of the update flow. Drives the AppUpdateExecutor pipeline on a
     *  worker thread and pushes progress + state back to {@code win} via Platform.runLater.
     *  After a successful install we send a tray notification and report the inventory. */
    private void runSilentApply(AppActionController win, AppInfo app, Path installDir, boolean silencioso) {
        // UI changes go through runLater because this method is also called from the prompt-update
        // worker thread.
        Platform.runLater(() -> {
            win.showProgress();
            win.phase("Actualizando " + app.name + "…");
            win.setProgress(-1);
            win.stats("");
        });

        Thread t = new Thread(() -> {
            // Versión objetivo de ESTE intento, para registrar el resultado si algo falla.
            String targetVersion = app.update != null ? app.update.version : null;
            try {
                Artifact art = AppUpdateExecutor.pickFresh(app, a -> a.update, "No hay actualización disponible.");
                // ¿La app estaba cerrada al arrancar? Solo entonces aplica el modo silencioso; si el
                // usuario ya aceptó en el modal, no se le vuelve a preguntar.
                boolean wasClosed = silencioso && !AppProcessService.isRunning(installDir);
                // Chequeo profundo solo si la detección rápida ya dice cerrada: si la app
                // sigue abierta, no se descarga nada y se pregunta al usuario.
                if (wasClosed
                        && AppProcessService.isRunningDeep(installDir)) {
                    AppCloseLog.log(app.id,
                            "abierta (detección profunda) → no se baja nada y se pregunta");
                    anotarError(app, art.version, "app en uso");
                    // No download has happened yet, so falling back to the modal costs nothing. The
                    // modal keeps this window's prompt slot, so closing this one does not release it.
                    Platform.runLater(() -> { win.setOnHiddenCallback(null); win.close(); showUpdatePromptWindow(app); });
                    return;
                }
                Path file = CacheActualizaciones.obtener(app.id, art.version, art.sha256,
                        dest -> AppUpdateExecutor.downloadWithRetry(app, dest,
                                "Descargando " + app.name + "…", art, a -> a.update,
                                "No hay actualización disponible.", win.asProgressSink()));
                // The app may have been opened while a long download ran, so it is checked again
                // before anything is applied.
                if (wasClosed && AppProcessService.isRunningDeep(installDir)) {
                    AppCloseLog.log(app.id,
                            "abrió durante la descarga → se cancela el modo silencioso y se pregunta");
                    Platform.runLater(() -> { win.setOnHiddenCallback(null); win.close(); showUpdatePromptWindow(app); });
                    return;
                }
                // apply closes the app through closeUi, which lets the user wait, force or
                // postpone.
                AppUpdateExecutor.ApplyResult r = AppUpdateExecutor.apply(app, installDir, file, closeUi(win, app), win.asProgressSink());
                // Recorded only after apply returns without throwing.
                UpdateAttempts.recordSuccess(app.id, targetVersion);
                Platform.runLater(() -> {
                    win.finishOk();
                    notifyTray("Actualización completa",
                            app.name + " se actualizó a la v" + r.manifest().version + ".",
                            TrayIcon.MessageType.INFO);
                    InventoryService.reportAsync();
                });
            } catch (InstallerService.UpdateAbortedException aborted) {
                // No se pudo cerrar la app: anotar el motivo y posponer.
                anotarError(app, targetVersion, "app en uso");
                // Both a deliberate postpone and a failed close start a snooze, which also
                // schedules a re-check.
                scheduleSnooze(app);
                if (aborted.pospuesto()) {
                    // El usuario pospuso a propósito: cerrar en silencio.
                    Platform.runLater(win::close);
                } else {
                    // Cierre fallido: mostrar la razón en la ventana.
                    Platform.runLater(() -> win.finishError(
                            AppCloseService.porQueNoSePudo(aborted.outcome, app.name),
                            () -> maybeAutoUpdateOrPrompt(app), null));
                }
            } catch (CacheActualizaciones.TopeDescargas tope) {
                // Tope de descargas alcanzado: cerrar en silencio y anotar el estado pendiente.
                anotarError(app, targetVersion, "tope de descargas (ya se bajó hoy)");
                System.err.println("[Update] " + app.id + ": " + tope.getMessage());
                Platform.runLater(win::close);
            } catch (Exception e) {
                // Definitive failure (download/network/apply): count the attempt so
                // UpdateAttempts can block endless retries.
                UpdateAttempts.recordFailure(app.id, targetVersion);
                // The reason stored for FileInUseException is short; the full text comes from
                // errorMessage.
                anotarError(app, targetVersion, e instanceof FileInUseException
                        ? "archivo bloqueado" : String.valueOf(e.getMessage()));
                // The retry button re-enters the full policy instead of calling apply directly.
                Platform.runLater(() -> win.finishError(errorMessage(app, e),
                        () -> maybeAutoUpdateOrPrompt(app), null));
            }
        }, "silent-auto-update");
        t.setDaemon(true);
        t.start();
    }

    /** User-facing message for a silent-install failure. Rich for a locked file. */
    private String errorMessage(AppInfo app, Exception e) {
        if (e instanceof FileInUseException fiu) {
            return fiu.userMessage(app.name) + "\nReinicia el equipo y presiona Reintentar.";
        }
        return "No se pudo actualizar " + app.name + ": " + e.getMessage();
    }

    /**
     * Bridges {@link AppCloseService.CloseUi} to the shared {@link AppActionController}
     * host window.
     */
    private AppCloseService.CloseUi closeUi(AppActionController win, AppInfo app) {
        return new AppCloseService.CloseUi() {
            @Override
            public void closing(String appName) {
                // These callbacks are invoked from the worker thread, so UI work is posted with
                // runLater.
                Platform.runLater(() -> win.showClosing(appName, null));
            }

            @Override
            public void countdown(int secondsLeft) {
                Platform.runLater(() -> win.tickClosing(secondsLeft));
            }

            @Override
            public boolean cancelled() {
                return win.isCancelled();
            }

            @Override
            public AppCloseService.ForceDecision askForce(List<String> alive) {
                // Capacity 1 with offer: only the first button pressed is kept, and later presses
                // are dropped without blocking the FX thread.
                ArrayBlockingQueue<AppCloseService.ForceDecision> answer = new ArrayBlockingQueue<>(1);
                Platform.runLater(() -> win.showForcePrompt(app.name, alive,
                        () -> answer.offer(AppCloseService.ForceDecision.WAIT_MORE), () -> {
                            win.showProgress();
                            win.phase("Cerrando " + app.name + "…");
                            answer.offer(AppCloseService.ForceDecision.FORCE);
                        }, () -> answer.offer(AppCloseService.ForceDecision.POSTPONE)));
                try {
                    // Esperar la respuesta del usuario; si cancela la ventana, se pospone.
                    do {
                        // Polls every 300 ms so that closing the window is noticed even if no
                        // button is pressed.
                        AppCloseService.ForceDecision d = answer.poll(300, TimeUnit.MILLISECONDS);
                        if (d != null) {
                            // An answer that arrives after cancellation is overridden with
                            // POSTPONE.
                            return win.isCancelled() ? AppCloseService.ForceDecision.POSTPONE : d;
                        }
                    } while (!win.isCancelled());
                    return AppCloseService.ForceDecision.POSTPONE;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored so the caller can still see it.
                    return AppCloseService.ForceDecision.POSTPONE;
                }
            }
        };
    }

    /** Check the backend for a newer ToolBox build and self-update if so.
     *  Returns true when the caller should skip the rest of the cycle, false otherwise.
     *
     *  Obtiene la versión desde {@code GET /api/toolbox/latest}; solo actualiza si la
     *  publicada es puramente numérica y más NUEVA que la instalada, y no se reintenta
     *  una versión que ya se intentó sin que la instalada cambiara. */
    private boolean checkToolboxSelfUpdate() {
        // While a self-update is in flight this returns false, so the cycle's app checks still
        // run.
        if (selfUpdating.get()) return false;
        // Development runs never self-update.
        if (PlatformUtil.isDev()) return false;
        if (!SelfUpdateService.selfUpdateAllowedHere()) {
            System.out.println("Auto-update del ToolBox no disponible en este sistema ("
                    + PlatformUtil.osDisplayName()
                    + "): la actualización es manual por ahora.");
            return false;
        }
        try {
            // Se filtra siempre por arquitectura; por sistema operativo solo fuera de Windows.
            boolean win = PlatformUtil.CURRENT
                    == PlatformUtil.OS.WINDOWS;
            // On Windows the query carries only the arch parameter; on other systems "&os=" plus
            // osKey is appended.
            String latestQuery = "/api/toolbox/latest?arch=" + PlatformUtil.archKey()
                    + (win ? "" : "&os=" + PlatformUtil.osKey());
            HttpResponse<String> r = ApiService.get(latestQuery);
            // Any status other than 200 skips the update quietly, with no log line.
            if (r.statusCode() != 200) return false;
            ToolboxRelease latest = ApiService.parseBody(
                    r, ToolboxRelease.class);
            if (latest == null || latest.version == null || latest.url == null) return false;

            // Candado anti-brick: rechazar versiones publicadas que no sean puramente numéricas.
            if (!VersionComparator.isStrictlyNumeric(latest.version)) {
                System.err.println("Auto-update del ToolBox rechazado: la versión publicada \""
                        + latest.version + "\" no es puramente numérica (candado anti-brick).");
                return false;
            }

            // Solo actualizar si la versión PUBLICADA es más nueva que la instalada.
            if (!VersionComparator.isNewer(latest.version,
                    AppConfig.TOOLBOX_VERSION)) {
                return false;
            }

            // Anti-loop: si el intento anterior apuntó a esta misma versión y aun así la
            // instalada no cambió, no se reintenta.
            if (latest.version.equals(AppConfig.get("lastSelfUpdateAttempt", ""))) {
                System.out.println("Auto-update suspendido para " + latest.version
                        + ": ya se intentó y la versión instalada no cambió. Revisa que el JAR publicado"
                        + " tenga TOOLBOX_VERSION=" + latest.version + ".");
                return false;
            }

            // Flip the guard BEFORE we kick off the download so the regular cycles stop.
            if (selfUpdating.compareAndSet(false, true)) {
                // Persistir el intento para evitar re-intentarlo si el JAR no se actualiza.
                AppConfig.set("lastSelfUpdateAttempt", latest.version);
                AppConfig.set("lastSelfUpdateJar",
                        SelfUpdateService.jarFingerprint());
                // If saving fails, the marker is kept only in memory for this session.
                try { AppConfig.save(); } catch (Exception ignore) {}
                if (trayService != null && !AppConfig.silentUpdate()) {
                    trayService.showNotification("AsisTec ToolBox",
                            "Actualizando a la versión " + latest.version + "...",
                            TrayIcon.MessageType.INFO);
                }
                String url = ApiService.resolveUrl(latest.url);
                runSelfUpdateWithProgress(url, latest.sha256, latest.signature, latest.version);
            }
            // Returns true even when the guard was already taken, so the rest of the cycle is
            // skipped either way.
            return true;
        } catch (Exception e) {
            // Reset the guard so the next cycle retries.
            selfUpdating.set(false);
            System.err.println("Auto-update del ToolBox falló: " + e.getMessage());
            return false;
        }
    }

    /** Lanza la auto-actualización del ToolBox mostrando el toast (salvo silencioso) y
     *  reportando el progreso de descarga. Si falla, apaga el guard para que el siguiente
     *  ciclo reintente. */
    private void runSelfUpdateWithProgress(String url, String sha256, String signature, String version) {
        // In silent mode there is no toast, so the progress callback does nothing.
        SelfUpdateToast toast = AppConfig.silentUpdate()
                ? null : showSelfUpdateToast();
        try {
            SelfUpdateService.applyUpdate(url, sha256, signature, version, pr -> {
                if (toast != null) Platform.runLater(() -> {
                    toast.setProgress(pr.fraction());
                    toast.setStats(DownloadFormat.stats(pr));
                });
            });
        } catch (Throwable dlErr) {
            // Reset the guard and clear the attempt markers so they don't block the retry.
            selfUpdating.set(false);
            // The markers are cleared, so the anti-loop check does not block the next cycle's
            // retry of the same version.
            AppConfig.set("lastSelfUpdateAttempt", "");
            AppConfig.set("lastSelfUpdateJar", "");
            try { AppConfig.save(); } catch (Exception ignore) {}
            HistoryService.record("asistec-toolbox", "AsisTec ToolBox",
                    "UPDATE", version, false, dlErr.getMessage());
            System.err.println("Auto-update del ToolBox falló: " + dlErr.getMessage());
            if (toast != null) Platform.runLater(() ->
                    toast.showError("No se pudo descargar la actualización. Se reintentará."));
        }
    }

    /** Muestra el toast de auto-actualización desde el hilo de background y devuelve el
     *  controller (o null si no se pudo). Espera a que el JavaFX thread lo construya. */
    private SelfUpdateToast showSelfUpdateToast() {
        // A one-element array lets the FX-thread lambda hand back the controller it builds.
        final SelfUpdateToast[] holder = new SelfUpdateToast[1];
        CountDownLatch built = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                holder[0] = SelfUpdateToast.show();
            } catch (Exception e) {
                System.err.println("No se pudo mostrar el toast de actualización: " + e.getMessage());
            } finally {
                // countDown runs in finally, so the waiting thread is released even if show()
                // throws.
                built.countDown();
            }
        });
        try {
            // Waits at most 10 seconds. On timeout or interrupt, whatever holder contains at that
            // point is returned.
            built.await(10, TimeUnit.SECONDS);  // esperar a que el JavaFX thread lo construya
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return holder[0]; // null → seguimos sin toast
    }

    /** Solo recordar si hay pendientes — NO volver a descargar. */
    private void remindIfPending() {
        int count = pendingCount.get();
        // Nothing is shown when no apps have pending updates.
        if (count > 0) {
            trayService.showNotification(
                "Recordatorio — Actualizaciones pendientes",
                count + " aplicación(es) esperando actualización. Abra AsisTec ToolBox para instalar.",
                TrayIcon.MessageType.WARNING);
        }
    }
}
