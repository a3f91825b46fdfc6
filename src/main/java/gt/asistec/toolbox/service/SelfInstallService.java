/*
 * Decides whether this launch acts as the installer, and performs the install. runningJar finds
 * the JAR that holds this class. isInstallerMode is true only outside dev mode, when that JAR
 * exists and is not the file at installedJar, as judged by isSameFile. install copies the running
 * JAR to the fixed installed path, reports each step through the status consumer and can turn on
 * auto-start. launchInstalled starts the copy with javaCommand, which StartupService and
 * SelfUpdateService also reuse.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.util.PlatformUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Instalación del JAR autocontenido: se copia a sí mismo a la carpeta de instalación
 * ({@link PlatformUtil#getInstallDir()}), activa el auto-inicio si se pide y arranca la
 * copia instalada. También decide si este arranque es el modo instalador.
 */
public final class SelfInstallService {

    /** Nombre fijo del JAR instalado. */
    static final String JAR_NAME = "asistec-toolbox.jar";

    private SelfInstallService() {}

    /**
     * ¿Modo instalador? Solo cuando corre desde un JAR que no es la copia instalada y no es dev.
     * Arrancado desde clases (sin JAR) va directo a la bandeja.
     */
    public static boolean isInstallerMode() {
        // Dev mode always wins, even when the code is running from a JAR.
        if (PlatformUtil.isDev()) return false;
        Path jar = runningJar();
        return jar != null && !isInstalledCopy(jar);
    }

    /** ¿Corre desde la copia instalada? */
    public static boolean isRunningInstalled() {
        Path jar = runningJar();
        return jar != null && isInstalledCopy(jar);
    }

    /** El JAR desde el que corre este proceso (su CodeSource), o {@code null} si corre desde clases. */
    public static Path runningJar() {
        try {
            CodeSource cs = SelfInstallService.class.getProtectionDomain().getCodeSource();
            if (cs == null || cs.getLocation() == null) return null;
            // toURI decodes escaped characters such as spaces in the location. A directory
            // location, which is what running from classes gives, yields null.
            Path p = Path.of(cs.getLocation().toURI());
            return Files.isRegularFile(p) ? p : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Dónde queda (o quedaría) el JAR instalado. */
    public static Path installedJar() {
        return PlatformUtil.getInstallDir().resolve(JAR_NAME);
    }

    static boolean isInstalledCopy(Path jar) {
        Path installed = installedJar();
        try {
            // isSameFile compares the actual files, so two different spellings of the same path
            // still match. A missing installed JAR gives false before isSameFile is called.
            return Files.exists(installed) && Files.isSameFile(jar, installed);
        } catch (IOException e) {
            return false;
        }
    }

    /** Copia el JAR en ejecución a la carpeta de instalación; devuelve el JAR instalado. */
    public static Path install(boolean autoStart, Consumer<String> status) throws Exception {
        Path src = runningJar();
        // Launched from classes there is no JAR to copy.
        if (src == null) throw new IOException("AsisTec ToolBox no corre desde su JAR autocontenido");
        return install(src, autoStart, status);
    }

    static Path install(Path src, boolean autoStart, Consumer<String> status) throws Exception {
        Path dest = installedJar();
        status.accept("Creando la carpeta " + dest.getParent() + "...");
        Files.createDirectories(dest.getParent());
        status.accept("Copiando AsisTec ToolBox...");
        // REPLACE_EXISTING overwrites an earlier installed copy at the same fixed path.
        Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("[Instalador] copiado " + src + " → " + dest);
        if (autoStart) {
            status.accept("Activando el inicio automático...");
            // Auto-start is enabled only after the copy, because the startup entry points at the
            // installed JAR.
            StartupService.enable();
        }
        status.accept("Instalación completa.");
        return dest;
    }

    /** Arranca la copia instalada como proceso aparte (no se espera). */
    public static void launchInstalled(Path jar) throws Exception {
        System.out.println("[Instalador] arrancando " + jar);
        // The working directory is the install folder. inheritIO shares this process's console,
        // and the child is never waited for.
        new ProcessBuilder(javaCommand(jar))
                .directory(jar.toAbsolutePath().getParent().toFile())
                .inheritIO()
                .start();
    }

    /** java (javaw en Windows) de esta JVM + las opciones del toolbox + {@code -jar jar}. */
    static List<String> javaCommand(Path jar) {
        boolean win = PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS;
        List<String> cmd = new ArrayList<>();
        // Uses the java.home of the running JVM. On Windows it picks javaw.exe, which starts
        // without a console window.
        cmd.add(Path.of(System.getProperty("java.home"), "bin", win ? "javaw.exe" : "java").toString());
        // Result shape: [<java.home>/bin/java, toolbox JVM options..., -jar, <absolute installed
        // JAR path>].
        cmd.addAll(PlatformUtil.toolboxJvmArgs());
        cmd.add("-jar");
        cmd.add(jar.toAbsolutePath().toString());
        return cmd;
    }
}
