package gt.asistec.toolbox.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PlatformUtil {

    /**
     * Argumentos JVM base con los que arranca el toolbox:
     *  - -Xms/-Xmx: topes del heap.
     *  - -XX:+UseSerialGC: recolector serial de un solo hilo.
     *
     * En macOS se agrega además -Xdock:name, que depende del entorno (dev/prod);
     * ver {@link #toolboxJvmArgs(boolean, boolean)}.
     */
    public static final List<String> TOOLBOX_JVM_ARGS = List.of(
            "-Xms64m",
            "-Xmx256m",
            "-XX:+UseSerialGC"
    );

    /**
     * Opciones base (-Xms/-Xmx/-XX:) pegadas en una sola cadena. NO incluyen el -Xdock:name
     * porque éste depende del entorno (dev/prod) y del SO; ver {@link #toolboxJvmArgs()}.
     */
    public static String toolboxJvmArgsString() {
        return String.join(" ", TOOLBOX_JVM_ARGS);
    }

    /**
     * TODAS las opciones JVM con las que arranca el toolbox en esta plataforma y entorno:
     * la base ({@link #TOOLBOX_JVM_ARGS}), más en macOS la etiqueta del Dock -Xdock:name
     * ("AsisTec ToolBox" en prod y "AsisTec ToolBox (dev)" en dev).
     */
    public static List<String> toolboxJvmArgs() {
        // This reads CURRENT and ENVIRONMENT, both set in the static block below.
        return toolboxJvmArgs(CURRENT == OS.MAC, isDev());
    }

    /** Variante con plataforma y entorno explícitos. */
    static List<String> toolboxJvmArgs(boolean mac, boolean dev) {
        // On non-macOS the shared immutable list itself is returned.
        if (!mac) return TOOLBOX_JVM_ARGS;
        List<String> list = new ArrayList<>(TOOLBOX_JVM_ARGS);
        list.add("-Xdock:name=" + (dev ? "AsisTec ToolBox (dev)" : "AsisTec ToolBox"));
        // copyOf keeps the result unmodifiable, as on the non-macOS branch, so callers get the
        // same behaviour on either path.
        return List.copyOf(list);
    }

    /** Opciones JVM del toolbox unidas en una sola cadena apta para shell. */
    public static String toolboxJvmArgsShell() {
        return shellJoin(toolboxJvmArgs());
    }

    /** Une tokens con espacios, citando con comillas simples los que tienen caracteres no seguros. */
    static String shellJoin(List<String> args) {
        StringBuilder sb = new StringBuilder();
        for (String a : args) {
            if (sb.length() > 0) sb.append(' ');
            // Tokens made only of the listed characters go bare. Anything else is wrapped in
            // single quotes, and each embedded ' becomes '\'' (close, escaped quote, reopen). For
            // example, -Xdock:name=AsisTec ToolBox (dev) has spaces and parentheses, so it is
            // quoted whole. An empty token fails the + pattern and becomes ''.
            sb.append(a.matches("[A-Za-z0-9_@%+=:,./-]+") ? a : "'" + a.replace("'", "'\\''") + "'");
        }
        return sb.toString();
    }

    public enum OS {
        WINDOWS,
        LINUX,
        MAC,
        UNKNOWN
    }

    /**
     * Set once in the static block. It is public and not final, so any later assignment changes
     * every method below.
     */
    public static OS CURRENT;

    /**
     * Entorno de ejecución: "prod" (default) o "dev". Se lee de la propiedad de
     * SISTEMA "asistec.env" o, en su defecto, de la variable de entorno
     * "ASISTEC_ENV". Si no está seteado, o es cualquier otro valor, se cae a "prod".
     */
    public static final String ENVIRONMENT;

    public static boolean isDev() {
        return "dev".equals(ENVIRONMENT);
    }

    /** Agrega el sufijo "-dev" a un nombre de carpeta en modo dev. */
    private static String envDir(String base) {
        return isDev() ? base + "-dev" : base;
    }

    static {
        // os.name is lower-cased, so the tests are case-insensitive. The first branch whose
        // substring matches decides.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            CURRENT = OS.WINDOWS;
        } else if (os.contains("mac") || os.contains("darwin")) {
            CURRENT = OS.MAC;
        } else if (os.contains("nux") || os.contains("nix") || os.contains("aix")) {
            CURRENT = OS.LINUX;
        } else {
            CURRENT = OS.UNKNOWN;
        }

        // The system property wins over the environment variable. A blank property falls through
        // to ASISTEC_ENV. Only "dev", in any letter case, selects dev.
        String env = System.getProperty("asistec.env");
        if (env == null || env.isBlank()) {
            env = System.getenv("ASISTEC_ENV");
        }
        ENVIRONMENT = (env != null && env.equalsIgnoreCase("dev")) ? "dev" : "prod";
    }

    public static Path getAppDataDir() {
        switch (CURRENT) {
            case WINDOWS:
                // %APPDATA%/AsisTec/toolbox
                return Paths.get(getenv("APPDATA"), "AsisTec", envDir("toolbox"));
            case LINUX:
                // ~/.config/asistec/toolbox
                return Paths.get(home(), ".config", "asistec", envDir("toolbox"));
            case MAC:
                // Soporte de aplicación estándar de macOS
                return Paths.get(home(), "Library", "Application Support", "AsisTec", envDir("toolbox"));
            default:
                // UNKNOWN systems fall back to a hidden folder in the home directory.
                return Paths.get(home(), ".asistec", envDir("toolbox"));
        }
    }

    /**
     * Carpeta base de las apps administradas. En dev se usa su subcarpeta "apps-dev"
     * para aislarlas de las de prod.
     */
    public static Path getAppsBaseDir() {
        Path base;
        switch (CURRENT) {
            case WINDOWS:
                // %LOCALAPPDATA%\AsisTec
                base = Paths.get(getenv("LOCALAPPDATA"), "AsisTec");
                break;
            case LINUX:
                base = Paths.get(home(), ".local", "share", "AsisTec");
                break;
            case MAC:
                base = Paths.get(home(), "Library", "Application Support", "AsisTec");
                break;
            default:
                base = Paths.get(home(), ".asistec");
                break;
        }
        // En dev las apps de dev se aíslan de las de prod -> install base propio.
        return isDev() ? base.resolve("apps-dev") : base;
    }

    /**
     * Carpeta compartida del runtime de las apps administradas:
     * .../AsisTec/runtime, o .../AsisTec/runtime-dev en dev.
     */
    public static Path getSharedBaseDir() {
        Path base;
        switch (CURRENT) {
            case WINDOWS:
                base = Paths.get(getenv("LOCALAPPDATA"), "AsisTec");
                break;
            case LINUX:
                base = Paths.get(home(), ".local", "share", "AsisTec");
                break;
            case MAC:
                base = Paths.get(home(), "Library", "Application Support", "AsisTec");
                break;
            default:
                base = Paths.get(home(), ".asistec");
                break;
        }
        // On macOS in dev this gives ~/Library/Application Support/AsisTec/runtime-dev.
        return base.resolve(isDev() ? "runtime-dev" : "runtime");
    }

    /** Carpeta de instalación del ToolBox: .../AsisTec/AsisTec ToolBox. */
    public static Path getInstallDir() {
        // There is no dev suffix here: dev and prod resolve to the same install folder.
        switch (CURRENT) {
            case WINDOWS:
                return Paths.get(getenv("LOCALAPPDATA"), "AsisTec", "AsisTec ToolBox");
            case LINUX:
                return Paths.get(home(), ".local", "share", "AsisTec", "AsisTec ToolBox");
            case MAC:
                return Paths.get(home(), "Library", "Application Support", "AsisTec", "AsisTec ToolBox");
            default:
                return Paths.get(home(), ".asistec", "AsisTec ToolBox");
        }
    }

    /** Clasificador de plataforma: win | linux | mac. */
    public static String platformClassifier() {
        switch (CURRENT) {
            case WINDOWS: return "win";
            case LINUX: return "linux";
            case MAC: return "mac";
            // UNKNOWN falls back to the Windows classifier, and osKey below does the same.
            default: return "win";
        }
    }

    /** Nombre canónico del SO: windows | linux | mac. */
    public static String osKey() {
        switch (CURRENT) {
            case WINDOWS: return "windows";
            case LINUX: return "linux";
            case MAC: return "mac";
            default: return "windows";
        }
    }

    /**
     * Bits de la JVM (32 o 64) según sun.arch.data.model; si no está, se deduce
     * de os.arch.
     */
    public static int archBits() {
        String model = System.getProperty("sun.arch.data.model");
        if ("32".equals(model)) return 32;
        if ("64".equals(model)) return 64;
        String arch = System.getProperty("os.arch", "").toLowerCase();
        // Any os.arch containing "64" (amd64, x86_64, aarch64) counts as 64-bit. A missing
        // property gives "", hence 32.
        return arch.contains("64") ? 64 : 32;
    }

    /** ¿CPU ARM?  os.arch aarch64/arm64. */
    public static boolean isAarch64() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        return arch.equals("aarch64") || arch.equals("arm64");
    }

    /**
     * Nombre canónico de la ARQUITECTURA:
     *  - Windows/Linux: x86 | x64  (según bits de la JVM)
     *  - macOS: aarch64 (Apple Silicon) | x64 (Intel).
     */
    public static String archKey() {
        if (CURRENT == OS.MAC) {
            // On macOS the JVM bit width is ignored; every non-ARM Mac is reported as x64.
            return isAarch64() ? "aarch64" : "x64";
        }
        return archBits() == 64 ? "x64" : "x86";
    }

    /** Nombre legible del SO. */
    public static String osDisplayName() {
        switch (CURRENT) {
            case WINDOWS: return "Windows";
            case LINUX: return "Linux";
            case MAC: return "macOS";
            default: return "tu equipo";
        }
    }

    /**
     * ¿Windows con kernel NT 6.x (6.0 Vista, 6.1 7, 6.2 8, 6.3 8.1)?  Se mira
     * os.version.
     */
    public static boolean isLegacyWindows() {
        if (CURRENT != OS.WINDOWS) return false;
        // Only the version prefix is checked. "6.1" matches, while "10.0" does not.
        return System.getProperty("os.version", "").startsWith("6.");
    }

    /** "Windows 7 6.1 (x86)". Línea de diagnóstico. */
    public static String platformSummary() {
        return System.getProperty("os.name", "?") + " " + System.getProperty("os.version", "?") + " (" + archKey() + ")";
    }

    public static Path getStartupDir() {
        switch (CURRENT) {
            case WINDOWS:
                return Paths.get(getenv("APPDATA"), "Microsoft", "Windows", "Start Menu", "Programs", "Startup");
            case LINUX:
                return Paths.get(home(), ".config", "autostart");
            case MAC:
                return Paths.get(home(), "Library", "LaunchAgents");
            default:
                return Paths.get(home(), ".asistec", "startup");
        }
    }

    public static String resolvePath(String rawPath) {
        if (rawPath == null) return null;
        String appdata = getenv("APPDATA");
        // Only a leading "~" is the home folder; one inside a name (PROGRA~1) stays. If APPDATA is
        // unset, %APPDATA% is simply removed.
        String p = rawPath.replace("%APPDATA%", appdata != null ? appdata : "");
        return p.startsWith("~") ? home() + p.substring(1) : p;
    }

    private static String home() {
        return System.getProperty("user.home");
    }

    private static String getenv(String var) {
        // Devuelve "" si la variable no existe
        String val = System.getenv(var);
        // Returning "" instead of null lets callers pass the value straight to Paths.get.
        return val != null ? val : "";
    }
}
