package gt.asistec.toolbox.util;

import java.awt.SystemTray;
import java.awt.TrayIcon;

import javafx.application.Platform;

/**
 * Cierre limpio del proceso: sale también de la bandeja y se engancha al cierre
 * del sistema (reiniciar/apagar), de modo que cierre el ToolBox.
 */
public final class AppLifecycle {

    private AppLifecycle() {}

    /** Quita los íconos de la bandeja y termina el proceso. */
    public static void exit() {
        // Tray icons are removed first so none is left behind. Any AWT error here is swallowed so
        // the exit still happens.
        try {
            if (SystemTray.isSupported()) {
                SystemTray tray = SystemTray.getSystemTray();
                for (TrayIcon ic : tray.getTrayIcons()) {
                    tray.remove(ic);
                }
            }
        } catch (Exception ignored) {
        }
        Platform.exit();
        // System.exit ends the JVM even if non-daemon threads, such as AWT's, are still alive
        // after Platform.exit.
        System.exit(0);
    }

    /**
     * Engancha el cierre del sistema (solo macOS) para que reiniciar/apagar
     * cierren también el ToolBox.
     */
    public static void installSystemQuitHandler() {
        if (PlatformUtil.CURRENT != PlatformUtil.OS.MAC) return;
        hookGlassQuit();
    }

    /** Instala {@link MacQuitHook}; si falla, solo lo registra. */
    static void hookGlassQuit() {
        // Throwable is caught so that a linkage error in the hook only gets logged and startup
        // continues.
        try {
            MacQuitHook.install();
            System.out.println("[macOS] salida del sistema enganchada (reiniciar/apagar cierran el ToolBox)");
        } catch (Throwable t) {
            System.err.println("[macOS] no se pudo enganchar la salida del sistema: " + t);
        }
    }
}
