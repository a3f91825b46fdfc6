/*
 * Plain entry point: it sets macOS-specific startup options and then hands control to the JavaFX
 * application class.
 */
package gt.asistec.toolbox;

import gt.asistec.toolbox.util.DockMode;
import gt.asistec.toolbox.util.PlatformUtil;

import javafx.application.Application;

/**
 * Clase principal del JAR. No extiende {@link Application}, así el JAR arranca en el classpath
 * sin module-path de JavaFX.
 */
public final class Launcher {

    private Launcher() {}

    /**
     * Both macOS settings are made before Application.launch because JavaFX and AWT take them into
     * account only before they initialize.
     */
    public static void main(String[] args) {
        // El Dock de macOS se decide antes de que JavaFX o AWT se inicialicen.
        DockMode.prepararSiCorresponde();
        // La barra de menús recolorea el ícono plantilla (claro/oscuro) solo con esto antes de AWT.
        if (PlatformUtil.CURRENT == PlatformUtil.OS.MAC) System.setProperty("apple.awt.enableTemplateImages", "true");
        Application.launch(ToolboxApp.class, args);
    }
}
