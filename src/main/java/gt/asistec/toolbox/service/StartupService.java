/*
 * Turns launching the installed ToolBox at login on and off. enable builds the command with
 * SelfInstallService.javaCommand and renders it in the per-OS format with entry. It writes the
 * result to entryFile, then saves autoStart=true through AppConfig. disable deletes that file and
 * saves false. The helpers xml and desktopArg keep paths with spaces or special characters intact
 * in their format.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.PlatformUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Inicio automático del ToolBox al entrar a la sesión, en {@link PlatformUtil#getStartupDir()}:
 * un {@code .desktop} en Linux, un LaunchAgent en macOS y un {@code .vbs} en la carpeta Inicio
 * de Windows. Arranca el JAR instalado con las opciones JVM del toolbox.
 */
public final class StartupService {

    private StartupService() {}

    /** Escribe la entrada de inicio automático y guarda {@code autoStart=true}. */
    public static void enable() throws Exception {
        Path f = entryFile();
        // Creates the startup folder first, since it may not exist yet.
        Files.createDirectories(f.getParent());
        String text = entry(SelfInstallService.javaCommand(SelfInstallService.installedJar()));
        // Windows Script Host lee UTF-16 con BOM: así una carpeta de usuario con tildes no se rompe.
        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
            // U+FEFF written first in UTF-16LE becomes the little-endian byte-order mark at the
            // start of the file.
            Files.write(f, ("\uFEFF" + text).getBytes(StandardCharsets.UTF_16LE));
        } else {
            Files.writeString(f, text);
        }
        System.out.println("[Inicio] inicio automático activado: " + f);
        // The setting is saved only after the file is written, so a failed write leaves autoStart
        // unchanged.
        AppConfig.set("autoStart", true);
        AppConfig.save();
    }

    /** Borra la entrada de inicio automático y guarda {@code autoStart=false}. */
    public static void disable() throws Exception {
        Path f = entryFile();
        // Deleting a missing entry is not an error, so disable can be called repeatedly.
        Files.deleteIfExists(f);
        System.out.println("[Inicio] inicio automático desactivado: " + f);
        AppConfig.set("autoStart", false);
        AppConfig.save();
    }

    /** Archivo de la entrada según el SO. */
    static Path entryFile() {
        Path dir = PlatformUtil.getStartupDir();
        return switch (PlatformUtil.CURRENT) {
            case WINDOWS -> dir.resolve("AsisTec ToolBox.vbs");
            case MAC -> dir.resolve("gt.asistec.toolbox.plist");
            // Any OS other than Windows and macOS gets the .desktop file.
            default -> dir.resolve("asistec-toolbox.desktop");
        };
    }

    /** Contenido de la entrada que arranca {@code cmd}, según el SO. */
    static String entry(List<String> cmd) {
        switch (PlatformUtil.CURRENT) {
            case WINDOWS: {
                // Run(..., 0, False): sin ventana de consola y sin esperar. Dentro de la cadena de
                // VBScript cada comilla se dobla.
                List<String> q = new ArrayList<>();
                // Example: C:\Program Files\x\javaw.exe becomes ""C:\Program Files\x\javaw.exe""
                // inside the VBScript string, which reaches Run as one quoted path.
                for (String c : cmd) q.add("\"\"" + c.replace("\"", "\"\"") + "\"\"");
                return "' AsisTec ToolBox: inicio automático al entrar a Windows\r\n"
                        + "CreateObject(\"WScript.Shell\").Run \"" + String.join(" ", q) + "\", 0, False\r\n";
            }
            case MAC: {
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
                        + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                        + "<plist version=\"1.0\">\n<dict>\n"
                        + "<key>Label</key>\n<string>gt.asistec.toolbox</string>\n"
                        + "<key>ProgramArguments</key>\n<array>\n");
                // Each argument is its own <string> element, so spaces need no quoting; only &, <
                // and > are escaped.
                for (String c : cmd) sb.append("<string>").append(xml(c)).append("</string>\n");
                return sb.append("</array>\n<key>RunAtLoad</key>\n<true/>\n</dict>\n</plist>\n").toString();
            }
            default: {
                List<String> q = new ArrayList<>();
                for (String c : cmd) q.add(desktopArg(c));
                return "[Desktop Entry]\n"
                        + "Type=Application\n"
                        + "Name=AsisTec ToolBox\n"
                        + "Comment=Tienda y actualizaciones de las apps de AsisTec\n"
                        + "Exec=" + String.join(" ", q) + "\n"
                        + "Terminal=false\n"
                        + "X-GNOME-Autostart-enabled=true\n";
            }
        }
    }

    private static String xml(String s) {
        // & is replaced first, so the entities produced for < and > are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Argumento de la línea Exec= de un .desktop: los seguros van tal cual; el resto entre
     * comillas dobles, con \ " ` $ escapados (la barra, cuatro veces: la clave la des-escapa antes
     * que las comillas) y % doblado.
     */
    static String desktopArg(String s) {
        // Example: /usr/bin/java passes through unquoted, while "/opt/My Apps/x.jar" gets wrapped
        // in double quotes because of the space.
        if (s.matches("[A-Za-z0-9_@+=:,./-]+")) return s;
        // The backslash is replaced first, so the backslashes added for the other characters are
        // not doubled again. Each single \ becomes four.
        return "\"" + s.replace("\\", "\\\\\\\\").replace("\"", "\\\"").replace("`", "\\`")
                .replace("$", "\\$").replace("%", "%%") + "\"";
    }
}
