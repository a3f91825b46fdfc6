package gt.asistec.toolbox.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Ícono en el Dock de macOS (en Windows y Linux no aplica).
 *
 * <p>Con {@code glass.taskbarApplication=false} la app arranca sin ícono en el Dock.
 *
 * <p>Por defecto se oculta ({@code ocultarDock=true}); se deja el Dock visible con
 * {@code ocultarDock=false} en el {@code config.properties} del directorio de datos.
 *
 * <h3>Por qué hay un "fusible"</h3>
 * Antes de ocultar se marca en disco "estoy probando" ({@code dock-hide.trying}); se
 * borra al confirmar el arranque. Si el marcador sigue ahí en el siguiente arranque,
 * se desactiva el ocultamiento ({@code dock-hide.disabled}) y se arranca normal.
 */
public final class DockMode {

    private DockMode() {}

    /** Marcador del intento en curso (se borra al confirmar el arranque). */
    static final String TRYING = "dock-hide.trying";
    /** Marcador del fusible: con esto presente NO se oculta el Dock. */
    static final String DISABLED = "dock-hide.disabled";
    static final String CONFIG_KEY = "ocultarDock";

    /** Qué hacer en este arranque. */
    public enum Decision {
        /** Ícono visible: desactivado en config, plataforma ajena, o fusible ya disparado. */
        NORMAL,
        /** Sin ícono en el Dock. */
        OCULTAR,
        /** Había un intento previo inconcluso: se desactiva el ocultamiento. */
        FUSIBLE_ACTIVADO
    }

    /** Decide el modo a partir de datos (función pura, testeable). */
    static Decision decidir(boolean mac, boolean configOn, boolean trying, boolean disabled) {
        // Order matters: non-Mac or config off wins over both markers, and disabled wins over
        // trying. For example, (mac, on, trying, disabled) gives NORMAL, while (mac, on, trying,
        // not disabled) gives FUSIBLE_ACTIVADO.
        if (!mac || !configOn) return Decision.NORMAL;
        if (disabled) return Decision.NORMAL;
        if (trying) return Decision.FUSIBLE_ACTIVADO;
        return Decision.OCULTAR;
    }

    /**
     * Punto de entrada: DEBE llamarse antes de cualquier inicialización de JavaFX/AWT
     * ({@code Toolkit}). Setea la propiedad del Dock y el marcador del intento.
     */
    public static void prepararSiCorresponde() {
        // Any failure leaves the property unset so startup is normal, and the catch clears the
        // trying marker.
        try {
            if (PlatformUtil.CURRENT != PlatformUtil.OS.MAC) return;
            // mac is passed as true because the platform was already checked above.
            Decision d = preparar(PlatformUtil.getAppDataDir(), true,
                    () -> System.setProperty("glass.taskbarApplication", "false"));
            switch (d) {
                case OCULTAR -> System.out.println(
                        "[Dock] sin ícono en el Dock (glass.taskbarApplication=false): solo la barra de menú");
                case FUSIBLE_ACTIVADO -> System.out.println(
                        "[Dock] el intento anterior de ocultar el Dock no terminó de arrancar: "
                                + "DESACTIVADO, se arranca normal");
                case NORMAL -> System.out.println("[Dock] ícono del Dock normal");
            }
        } catch (Throwable t) {
            System.out.println("[Dock] no se pudo aplicar (se arranca normal): " + t);
            try {
                confirmarArranque(); // no arrastrar un intento colgado por un fallo de mecánica
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Aplica el fusible contra un directorio de datos. En modo OCULTAR deja el marcador
     * del intento y corre {@code aplicar} (la propiedad del Dock); en FUSIBLE_ACTIVADO
     * deja el disabled y borra el intento.
     */
    static Decision preparar(Path dir, boolean mac, Runnable aplicar) throws IOException {
        // The config file is only read on Mac.
        boolean configOn = mac && configActivada(dir);
        Decision d = decidir(mac, configOn, Files.exists(dir.resolve(TRYING)),
                Files.exists(dir.resolve(DISABLED)));
        switch (d) {
            case OCULTAR -> {
                // The directory is only created here. In FUSIBLE_ACTIVADO it already exists, since
                // TRYING was found in it.
                Files.createDirectories(dir);
                // The marker is written before the property is set, so a launch that dies
                // afterwards leaves it behind for the next start. Only its existence is checked;
                // the timestamp is never read.
                Files.writeString(dir.resolve(TRYING), String.valueOf(System.currentTimeMillis()));
                aplicar.run();
            }
            case FUSIBLE_ACTIVADO -> {
                // DISABLED is written before TRYING is deleted. If the delete fails, the next
                // start still decides NORMAL.
                Files.writeString(dir.resolve(DISABLED), String.valueOf(System.currentTimeMillis()));
                Files.deleteIfExists(dir.resolve(TRYING));
            }
            case NORMAL -> {
                // Si el modo apagado se decide por CONFIG (no por fusible), limpiar los
                // marcadores deja la herramienta "como nueva" para la próxima activación.
                if (!configOn) {
                    Files.deleteIfExists(dir.resolve(TRYING));
                    Files.deleteIfExists(dir.resolve(DISABLED));
                }
            }
        }
        return d;
    }

    /**
     * El arranque quedó sano: borra el intento; el {@code disabled} queda.
     */
    public static void confirmarArranque() {
        try {
            // This must be called once startup is complete; otherwise the next launch finds TRYING
            // and trips the fuse. Errors are ignored.
            Files.deleteIfExists(PlatformUtil.getAppDataDir().resolve(TRYING));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rearma el ocultamiento del Dock en esta máquina: borra el intento y el fusible.
     */
    public static void reiniciarFusible() {
        try {
            Path dir = PlatformUtil.getAppDataDir();
            Files.deleteIfExists(dir.resolve(TRYING));
            Files.deleteIfExists(dir.resolve(DISABLED));
        } catch (Throwable ignored) {
        }
    }

    /**
     * ¿El fusible está disparado (el Dock no se ocultó en un arranque previo)?
     */
    public static boolean fusibleActivado() {
        try {
            // Any error resolving the data dir reports false.
            return Files.exists(PlatformUtil.getAppDataDir().resolve(DISABLED));
        } catch (Throwable t) {
            return false;
        }
    }

    /** Lee {@code ocultarDock} del {@code config.properties}; default {@code true}. */
    static boolean configActivada(Path dir) {
        Path f = dir.resolve("config.properties");
        // No config file means hiding is on.
        if (!Files.isRegularFile(f)) return true;
        try (InputStream in = Files.newInputStream(f)) {
            Properties p = new Properties();
            p.load(in);
            // Only "false" (in any case, with surrounding spaces ignored) turns hiding off. An
            // empty value, "no" or "0" keep it on, and a read error also returns true.
            return !"false".equalsIgnoreCase(p.getProperty(CONFIG_KEY, "true").trim());
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * ¿La app arrancó oculta del Dock? Se lee la propiedad {@code glass.taskbarApplication}.
     */
    public static boolean ocultoEnEsteArranque() {
        // Reflects the property however it was set, including one passed on the command line.
        return "false".equalsIgnoreCase(System.getProperty("glass.taskbarApplication"));
    }
}
