package gt.asistec.toolbox.util;

import com.sun.glass.ui.Application;

/**
 * Intercepta en macOS, vía el manejador de eventos de JavaFX (Glass), el pedido de
 * salida del sistema (reinicio, apagado, cierre de sesión o Cmd+Q) y cierra el ToolBox
 * con {@link AppLifecycle#exit()}. El resto de los eventos se delega al manejador que
 * JavaFX tenía instalado.
 */
final class MacQuitHook {

    private MacQuitHook() {}

    /** Instala el hook sobre el manejador de eventos actual de la aplicación. */
    static void install() {
        // This uses the Glass API in com.sun.glass.ui, which javafx.graphics does not export.
        // Compiling and running need that package opened to this module.
        Application app = Application.GetApplication();
        Application.EventHandler fx = app.getEventHandler();
        // With no existing handler, a plain base handler is wrapped so that every delegated call
        // has a target.
        if (fx == null) fx = new Application.EventHandler();
        // Calling install again wraps the current QuitHandler in a new one. Quit still reaches
        // exit only once, because handleQuitAction is never delegated.
        app.setEventHandler(new QuitHandler(fx));
    }

    /**
     * Any event method not overridden here runs the base-class version, not the wrapped handler's.
     * New events in the base class must be added as delegates.
     */
    private static final class QuitHandler extends Application.EventHandler {
        private final Application.EventHandler fx;

        QuitHandler(Application.EventHandler fx) {
            this.fx = fx;
        }

        @Override
        public void handleQuitAction(Application app, long time) {
            System.out.println("[macOS] el sistema pidió salir (reinicio, apagado, cierre de sesión o Cmd+Q) → cierro el ToolBox");
            AppLifecycle.exit();
        }

        /* El resto de los eventos se delega al manejador original de JavaFX. */

        @Override
        public void handleWillFinishLaunchingAction(Application app, long time) { fx.handleWillFinishLaunchingAction(app, time); }

        @Override
        public void handleDidFinishLaunchingAction(Application app, long time) { fx.handleDidFinishLaunchingAction(app, time); }

        @Override
        public void handleWillBecomeActiveAction(Application app, long time) { fx.handleWillBecomeActiveAction(app, time); }

        @Override
        public void handleDidBecomeActiveAction(Application app, long time) { fx.handleDidBecomeActiveAction(app, time); }

        @Override
        public void handleWillResignActiveAction(Application app, long time) { fx.handleWillResignActiveAction(app, time); }

        @Override
        public void handleDidResignActiveAction(Application app, long time) { fx.handleDidResignActiveAction(app, time); }

        @Override
        public void handleDidReceiveMemoryWarning(Application app, long time) { fx.handleDidReceiveMemoryWarning(app, time); }

        @Override
        public void handleWillHideAction(Application app, long time) { fx.handleWillHideAction(app, time); }

        @Override
        public void handleDidHideAction(Application app, long time) { fx.handleDidHideAction(app, time); }

        @Override
        public void handleWillUnhideAction(Application app, long time) { fx.handleWillUnhideAction(app, time); }

        @Override
        public void handleDidUnhideAction(Application app, long time) { fx.handleDidUnhideAction(app, time); }

        @Override
        public void handleOpenFilesAction(Application app, long time, String[] files) { fx.handleOpenFilesAction(app, time, files); }

        @Override
        public boolean handleThemeChanged(String theme) { return fx.handleThemeChanged(theme); }
    }
}
