package gt.asistec.toolbox.util;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;

/**
 * Barrera contra el cuelgue de Windows al cambiar la configuración de pantallas:
 * los {@code InvocationEvent} de {@code sun.awt.windows.WToolkit} se descartan antes
 * de llegar al hilo de eventos de AWT.
 */
public final class AwtDisplayGuard {

    private AwtDisplayGuard() {}

    /** Instala la barrera (solo Windows). */
    public static void install() {
        if (PlatformUtil.CURRENT != PlatformUtil.OS.WINDOWS) return;
        try {
            // Pushing a subclass replaces the system queue, so every later AWT event passes
            // through this dispatchEvent.
            Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
                @Override
                protected void dispatchEvent(AWTEvent e) {
                    // Matching events are dropped outright and never dispatched.
                    if (!esCambioDePantalla(e)) super.dispatchEvent(e);
                }
            });
        } catch (Throwable t) {
            System.err.println("[ToolBox] no se pudo instalar la protección de cambio de pantalla: " + t);
        }
    }

    /**
     * El evento del cambio de pantallas es un {@code InvocationEvent} que envuelve
     * un lambda de {@code sun.awt.windows.WToolkit}.
     */
    static boolean esCambioDePantalla(AWTEvent e) {
        // This drops every InvocationEvent whose runnable is any WToolkit lambda, matched on the
        // paramString text. If that text has a different format, nothing gets filtered.
        return e instanceof InvocationEvent
                && e.paramString().contains("runnable=sun.awt.windows.WToolkit$$Lambda");
    }
}
