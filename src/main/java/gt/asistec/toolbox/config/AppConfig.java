/*
 * Keeps the app's preferences in a properties file in the data directory and offers typed getters
 * that fall back to defaults. The shared Properties object is loaded lazily by props() or replaced
 * as a whole by load(). set() changes only memory until save() writes the whole set back to the
 * file. Methods that touch the shared object synchronize on the class.
 */
package gt.asistec.toolbox.config;

import gt.asistec.toolbox.util.PlatformUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Preferencias del ToolBox en {@code config.properties} del directorio de datos
 * ({@link PlatformUtil#getAppDataDir()}). Se cargan al primer uso o con {@link #load()}.
 */
public final class AppConfig {

    /** Versión de este build (la escribe Maven en {@code toolbox.properties}). */
    public static final String TOOLBOX_VERSION = leerVersion();

    /** Servidor por defecto; se cambia con {@code serverUrl}. */
    static final String DEFAULT_SERVER_URL = "https://toolbox.asistec.example";

    /**
     * Null until the first load; after that it is always a non-null Properties, possibly empty.
     */
    private static Properties props;

    private AppConfig() {}

    /**
     * Returns "0.0.0" when the resource is missing (in is null, so nothing is loaded and the
     * default applies) or when reading it fails.
     */
    private static String leerVersion() {
        try (InputStream in = AppConfig.class.getResourceAsStream("/gt/asistec/toolbox/toolbox.properties")) {
            Properties p = new Properties();
            if (in != null) p.load(in);
            return p.getProperty("version", "0.0.0");
        } catch (IOException e) {
            return "0.0.0";
        }
    }

    private static Path file() {
        return PlatformUtil.getAppDataDir().resolve("config.properties");
    }

    /** (Re)lee el archivo; si falta o no se puede leer, quedan los valores por defecto. */
    public static synchronized void load() {
        // Built separately and assigned only at the end, so a reload discards any values changed
        // with set() but not yet saved.
        Properties p = new Properties();
        Path f = file();
        if (Files.isRegularFile(f)) {
            try (InputStream in = Files.newInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                System.err.println("[config] no se pudo leer " + f + ": " + e.getMessage());
            }
        }
        props = p;
    }

    private static synchronized Properties props() {
        if (props == null) load();
        return props;
    }

    /**
     * The default applies only when the key is absent; a key that is present with an empty value
     * returns the empty string.
     */
    public static String get(String key, String def) {
        return props().getProperty(key, def);
    }

    public static synchronized void set(String key, Object value) {
        props().setProperty(key, String.valueOf(value));
    }

    /**
     * Writes every key in memory and replaces the file; the data directory is created first if it
     * does not exist yet.
     */
    public static synchronized void save() throws IOException {
        Path f = file();
        Files.createDirectories(f.getParent());
        try (OutputStream out = Files.newOutputStream(f)) {
            props().store(out, "AsisTec ToolBox");
        }
    }

    private static boolean bool(String key, boolean def) {
        // After trimming, only "true" in any letter case counts as true. Any other text, such as
        // "yes" or "1", reads as false even when the default is true; for example autoUpdate=yes
        // gives false.
        return Boolean.parseBoolean(get(key, String.valueOf(def)).trim());
    }

    public static boolean autoStart() { return bool("autoStart", false); }

    public static boolean autoUpdate() { return bool("autoUpdate", true); }

    public static boolean silentUpdate() { return bool("silentUpdate", false); }

    public static boolean dockAdd() { return bool("dockAdd", false); }

    /** Misma regla que {@code DockMode}: solo "false" lo apaga. */
    public static boolean hideDock() {
        // This is the opposite rule to bool(): any value other than "false" keeps the option on,
        // so "no" or "0" still hides the Dock.
        return !"false".equalsIgnoreCase(get("ocultarDock", "true").trim());
    }

    public static String serverUrl() {
        String url = get("serverUrl", DEFAULT_SERVER_URL).trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String deviceDescription() { return get("deviceDescription", ""); }

    /** Hasta cuándo (epoch ms) se pospuso la actualización de la app; 0 = no pospuesta. */
    public static long snoozedUntil(String appId) {
        try {
            // A missing or non-numeric value counts as 0, which means not snoozed.
            return Long.parseLong(get("snoozedUntil." + appId, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Guarda (0 = borra) el aplazamiento de la app; un fallo al guardar solo se registra. */
    public static void setSnoozedUntil(String appId, long epochMs) {
        // The change is made under the class lock, but save() runs after the lock is released.
        // save() takes the lock again and writes whatever is current at that moment.
        synchronized (AppConfig.class) {
            if (epochMs <= 0) props().remove("snoozedUntil." + appId);
            else set("snoozedUntil." + appId, epochMs);
        }
        try {
            save();
        } catch (IOException e) {
            System.err.println("[config] no se pudo guardar el aplazamiento de " + appId + ": " + e.getMessage());
        }
    }

    /** ¿URL http a este mismo equipo (127.0.0.0/8, localhost o [::1]), con cualquier puerto? */
    public static boolean isLoopbackHttp(String url) {
        try {
            URI u = URI.create(url.trim());
            String host = u.getHost();
            if (!"http".equalsIgnoreCase(u.getScheme()) || host == null) return false;
            host = host.toLowerCase();
            return host.equals("localhost") || host.equals("[::1]")
                    || host.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
