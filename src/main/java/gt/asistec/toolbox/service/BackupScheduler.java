package gt.asistec.toolbox.service;

import gt.asistec.toolbox.model.AppManifest;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Programador de respaldos automáticos.
 *
 * Cada 24h, para cada app instalada en ESTA máquina cuyo manifest declara autoBackup, sube
 * un respaldo (necesita sesión activa; una app que falla se OMITE sin afectar a las demás).
 *
 * El respaldo SIEMPRE pasa por {@link BackupService#backup}; este scheduler solo decide
 * CUÁNDO y para QUIÉNES. Corre en un hilo daemon dentro del proceso.
 */
public class BackupScheduler {

    /** Retardo antes de la primera corrida, para no competir con el arranque de la app. */
    private static final long INITIAL_DELAY_SEC = 60;
    /**
     * 24 h × 3600 = 86400 s between the starts of runs.
     */
    private static final long PERIOD_HOURS = 24;

    private ScheduledExecutorService exec;

    /** Arranca el programador (idempotente). Llamar una vez al iniciar la app. */
    public void start() {
        // exec is never cleared, so start() stays a no-op even after shutdown().
        if (exec != null) return;
        exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "backup-scheduler");
            t.setDaemon(true); // no impide cerrar la app
            return t;
        });
        // The single thread means passes never overlap. An exception escaping runOnce would stop
        // all later runs, which is why runOnce catches Throwable.
        exec.scheduleAtFixedRate(this::runOnce,
                INITIAL_DELAY_SEC, PERIOD_HOURS * 3600, TimeUnit.SECONDS);
    }

    public void shutdown() {
        if (exec != null) exec.shutdownNow();
    }

    /** Una pasada: respaldo para toda app instalada con autoBackup. Nunca lanza al llamador. */
    private void runOnce() {
        try {
            // The session is checked on every pass, so logging in later enables backups without a
            // restart.
            if (!AuthService.isLoggedIn()) return; // sin sesión, nadie sube

            List<String> instaladas = InstallerService.installedAppIds();
            for (String appId : instaladas) {
                try {
                    AppManifest m = InstallerService.loadManifest(appId);
                    if (m == null || !m.autoBackup) continue;
                    // Si el manifest pertenece a otra app instalada, se respalda por esa y no
                    // dos veces.
                    if (m.id != null && !m.id.equals(appId) && instaladas.contains(m.id)) continue;
                    BackupService.backup(appId);
                    System.out.println("✓ Respaldo automático subido: " + appId);
                } catch (Exception e) {
                    // Un fallo en una app NO detiene al resto.
                    System.err.println("Respaldo automático falló para " + appId + ": " + e.getMessage());
                }
            }
        } catch (Throwable t) {
            System.err.println("Ciclo de respaldo automático falló: " + t);
        }
    }
}
