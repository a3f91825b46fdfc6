package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.util.FileRetry;
import gt.asistec.toolbox.util.MacAppBundle;
import gt.asistec.toolbox.util.MacDock;
import gt.asistec.toolbox.util.ManifestSecurity;
import gt.asistec.toolbox.util.OverlayTx;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.PosixExec;
import gt.asistec.toolbox.util.SevenZipUtil;
import gt.asistec.toolbox.util.ShortcutUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Extrae un paquete .7z, lee su manifest.json y lo instala:
 * crea la carpeta de la app, registra en SQLite, crea accesos directos y ejecuta el script de instalación.
 *
 * <p><b>Una app = una sola fila en {@code installed_apps}.</b></p>
 */
public class InstallerService {

    /**
     * The mapper is shared by every install and uninstall. It is used only for reading.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Instalación (reinstalación si ya existe). Ver la sobrecarga completa. */
    public static AppManifest install(Path archivePath, String appId,
                                      String installFolder,
                                      Consumer<Double> onProgress) throws Exception {
        // The defaults are the user apps folder, not a component, and a full reinstall with wipe.
        return install(archivePath, appId, installFolder, false, false, onProgress);
    }

    /**
     * Instala un paquete .7z desde archivo local. Equivale a {@code doInstall} con
     * {@code wipe=true}: la carpeta destino se borra antes de copiar, salvo que
     * contenga datos protegidos u otro componente (entonces se superpone).
     *
     * @param archivePath    Ruta local al archivo .7z
     * @param appId          ID interno de la app
     * @param installFolder  Nombre de la carpeta destino (o null para usar el id del manifest)
     * @param shared         true → carpeta compartida; false → carpeta de apps del usuario
     * @param onProgress     Callback (0.0–1.0) opcional para reportar el progreso
     */
    public static AppManifest install(Path archivePath, String appId,
                                      String installFolder, boolean shared, Consumer<Double> onProgress) throws Exception {
        return install(archivePath, appId, installFolder, shared, false, onProgress);
    }

    /**
     * Instalación con opción de componente; ver {@link #install(Path,String,String,boolean,Consumer)}.
     * Un componente que comparte carpeta con otra app no escribe su manifest.json raíz.
     */
    public static AppManifest install(Path archivePath, String appId,
                                      String installFolder, boolean shared,
                                      boolean component, Consumer<Double> onProgress) throws Exception {
        return doInstall(archivePath, appId, installFolder, shared, onProgress, true, component);
    }

    /**
     * Aplica una ACTUALIZACIÓN: superpone el paquete nuevo sobre la instalación
     * existente sin borrarla. El historial registra {@code UPDATE} si hay versión
     * anterior en el registro de la base de datos.
     *
     * <p>NO usar para reinstalar borrando todo: ver {@link #install}.</p>
     */
    public static AppManifest applyUpdate(Path archivePath, String appId,
                                          String installFolder,
                                          Consumer<Double> onProgress) throws Exception {
        return applyUpdate(archivePath, appId, installFolder, false, false, onProgress);
    }

    /** Actualización con destino compartido; superposición. Ver {@link #applyUpdate(Path,String,String,Consumer)}. */
    public static AppManifest applyUpdate(Path archivePath, String appId,
                                          String installFolder, boolean shared,
                                          Consumer<Double> onProgress) throws Exception {
        return applyUpdate(archivePath, appId, installFolder, shared, false, onProgress);
    }

    /** Actualización con opción de componente; ver {@link #applyUpdate(Path,String,String,boolean,Consumer)}. */
    public static AppManifest applyUpdate(Path archivePath, String appId,
                                          String installFolder, boolean shared,
                                          boolean component,
                                          Consumer<Double> onProgress) throws Exception {
        return doInstall(archivePath, appId, installFolder, shared, onProgress, false, component, null);
    }

    /**
     * Variante con consulta previa a escribir ({@link PreWrite}): el llamador recibe
     * los archivos afectados y puede cancelar antes de que se toque un archivo.
     */
    public static AppManifest applyUpdate(Path archivePath, String appId,
                                          String installFolder, boolean shared,
                                          boolean component,
                                          Consumer<Double> onProgress,
                                          PreWrite preWrite) throws Exception {
        return doInstall(archivePath, appId, installFolder, shared, onProgress, false, component, preWrite);
    }

    private static AppManifest doInstall(Path archivePath, String appId,
                                         String installFolder, boolean shared,
                                         Consumer<Double> onProgress,
                                         boolean wipe,
                                         boolean component) throws Exception {
        return doInstall(archivePath, appId, installFolder, shared, onProgress, wipe, component, null);
    }

    /**
     * Aplica un componente como actualización pero deja la transacción abierta:
     * el llamador decide después con {@link Diferido#confirmar()} o {@link Diferido#revertir()}.
     */
    public static Diferido applyComponentDeferred(Path archivePath, String appId,
            String installFolder, boolean shared) throws Exception {
        // The list acts as an out parameter because doInstall returns the manifest. On success
        // both branches add exactly one Diferido, so get(0) has an element. On failure the
        // exception propagates before get(0) is reached.
        List<Diferido> out = new ArrayList<>(1);
        doInstall(archivePath, appId, installFolder, shared, null, false, true, null, out);
        return out.get(0);
    }

    private static AppManifest doInstall(Path archivePath, String appId,
                                         String installFolder, boolean shared,
                                         Consumer<Double> onProgress,
                                         boolean wipe,
                                         boolean component,
                                         PreWrite preWrite) throws Exception {
        return doInstall(archivePath, appId, installFolder, shared, onProgress, wipe, component, preWrite, null);
    }

    /**
     * Núcleo del flujo de instalación/actualización.
     *
     * <ul>
     *   <li>{@code wipe=true} (reinstalación): borra la carpeta destino y lo instala
     *       todo limpio, salvo que tenga datos protegidos u otro componente
     *       co-ubicado: entonces se superpone.</li>
     *   <li>{@code wipe=false} (actualización): superpone el paquete nuevo sobre lo
     *       existente; solo se quita lo que el manifest declara en {@code remove}.</li>
     * </ul>
     *
     * @param defer si no es null, la transacción no se confirma: se entrega un {@link Diferido}
     */
    private static AppManifest doInstall(Path archivePath, String appId,
                                         String installFolder, boolean shared,
                                         Consumer<Double> onProgress,
                                         boolean wipe,
                                         boolean component,
                                         PreWrite preWrite,
                                         List<Diferido> defer) throws Exception {
        String prevVersion = previousVersion(appId);
        boolean hadVersion = prevVersion != null;
        // The action is derived only from the database row, not from the disk. A folder on disk
        // with no row counts as INSTALL and runs without a transaction. The same happens when
        // previousVersion swallows an SQL error.
        String action = (!hadVersion) ? "INSTALL" : (wipe ? "REINSTALL" : "UPDATE");

        Path tempExtract = Files.createTempDirectory("asistec-install-" + appId + "-");
        AppManifest manifest = null;
        // Extraction fills 0–60% of the progress and the copy fills 60–98%. For example, an
        // extraction halfway through reports 0.30, and a copy halfway through reports 0.60 + 0.5 ×
        // 0.38 = 0.79. The final 1.0 is sent explicitly at the end.
        try {
            // ── 1. Extraer a carpeta temporal (progreso 0–60%) ────────────────
            SevenZipUtil.extract(archivePath, tempExtract,
                    onProgress == null ? null : p -> onProgress.accept(p * 0.60));

            // ── 2. Leer el manifest.json ──────────────────────────────────────
            Path manifestFile = tempExtract.resolve("manifest.json");
            if (!Files.exists(manifestFile)) {
                throw new IOException("El paquete no contiene manifest.json");
            }
            manifest = MAPPER.readValue(manifestFile.toFile(), AppManifest.class);
            if (manifest == null || manifest.id == null || manifest.id.isBlank()
                    || manifest.name == null || manifest.name.isBlank()) {
                throw new IOException("El manifest.json del paquete está incompleto "
                        + "(faltan id/name).");
            }
            String folder = (installFolder != null && !installFolder.isBlank())
                    ? installFolder : manifest.id;

            // ── 3. Resolver directorio destino ───
            // La carpeta es {base}/{installFolder o id del manifest}.
            Path baseDir = shared ? PlatformUtil.getSharedBaseDir() : PlatformUtil.getAppsBaseDir();
            Path installDir = baseDir.resolve(folder);
            Path baseNorm = baseDir.toAbsolutePath().normalize();
            Path installNorm = installDir.toAbsolutePath().normalize();
            // normalize() blocks a folder name that escapes the base. For example, "../other"
            // resolves outside the base and "." resolves to the base itself. Both are rejected
            // because a wipe would otherwise delete the folder of every app.
            if (!installNorm.startsWith(baseNorm) || installNorm.equals(baseNorm)) {
                throw new IOException("Carpeta de instalación no permitida: " + folder);
            }

            // ── 3a. Salvaguarda: NO borrar el directorio si tiene datos protegidos ──
            // Si la carpeta destino tiene datos o librerías de otro componente, un wipe
            // se los llevaría: la reinstalación se degrada a superposición.
            boolean degradedToOverlay = false;
            // The degradation is decided before the folder is created or touched. A failed
            // database check inside hasCoLocatedComponent counts as "no other component", so the
            // wipe still goes ahead.
            if (wipe && Files.exists(installDir)
                    && (containsProtectedData(installDir, manifest)
                    || hasCoLocatedComponent(installDir, appId))) {
                System.err.println("[install] " + installDir + " contiene datos o librerías de"
                        + " otro componente → no se borra la carpeta; se superpone.");
                degradedToOverlay = true;
            }

            Files.createDirectories(installDir);

            // Un componente en la misma carpeta que otra app no pisa el manifest del host.
            boolean preserveHostManifest = component && hasExactCoLocatedApp(installDir, appId);
            // Con instalación previa (o diferida) los archivos afectados pasan por una transacción.
            boolean guard = (hadVersion || defer != null) && Files.isDirectory(installDir);
            boolean doWipe = wipe && Files.exists(installDir) && !degradedToOverlay;

            // ── 3b. Omitir archivos idénticos ──────
            // Los archivos del paquete que ya están con el mismo contenido no se copian.
            if (guard && !doWipe) {
                // Identical files are dropped only when the folder is not wiped. During a wipe the
                // folder is emptied first, so a file removed from the temp copy here would be
                // lost. This must also run before overlayTargets, so that unchanged files are
                // neither staged aside nor shown to the caller.
                int iguales = omitirIdenticos(tempExtract, installDir);
                if (iguales > 0) {
                    System.out.println("[install] " + appId + ": " + iguales
                            + " archivo(s) ya idénticos, no se tocan");
                }
            }

            // ── 3c. Destinos afectados: archivos que se reemplazan y los que se quitan ──
            List<Path> targets = guard
                    ? overlayTargets(tempExtract, installDir, preserveHostManifest)
                    : List.of();
            // Files that `remove` will delete are added to the targets. This lets the caller see
            // them and lets the transaction stage them aside as well.
            if (guard) {
                List<Path> extra = removalTargets(installDir, manifest);
                if (!extra.isEmpty()) {
                    ArrayList<Path> todos = new ArrayList<>(targets);
                    todos.addAll(extra);
                    targets = todos;
                }
            }

            // ── 3d. Consultar al llamador ANTES de tocar un archivo ──────────
            // Cancelar aquí no deja rastro: todavía no se escribió ni se apartó nada.
            if (guard && preWrite != null
                    && !preWrite.beforeWrite(targets, installDir)) {
                // This is thrown with no close outcome, so pospuesto() is true. The catch below
                // still records a failed history entry, and the temp folder is still deleted.
                throw new UpdateAbortedException("La actualización se canceló antes de modificar nada.");
            }

            // ── 3e. Apartar los destinos, escribir todo, y decidir al final (tx) ──
            if (guard) {
                OverlayTx tx = OverlayTx.begin(appId, manifest.version, installDir);
                // true means ownership of the open transaction has passed to a Diferido. The
                // finally block must then leave it open so that confirmar or revertir can still
                // act on it.
                boolean entregada = false;
                try {
                    // [1] apartar los destinos hasta el commit
                    tx.stageAside(targets, List.of());

                    // [2] borrar la carpeta si es reinstalación sin degradar
                    if (doWipe) {
                        // This runs only after the targets have been staged aside, so the wipe
                        // never reaches the files the transaction may have to restore.
                        deleteDirectory(installDir);
                    }
                    // This recreates the folder after a wipe, because writeAll expects the folder
                    // to exist.
                    Files.createDirectories(installDir);
                    // The steps inside keep this order. Files are copied first, then the exec bits
                    // are set and the remove entries are pruned. Next the install script runs on
                    // the final tree, then the database row is written. Shortcuts come last. An
                    // exception from the copy or the registration skips every step after it.
                    writeAll(tempExtract, installDir, appId, manifest, onProgress, preserveHostManifest, tx);
                    if (defer != null) {
                        // La confirmación o reversión queda en manos del llamador
                        defer.add(new Diferido(tx, appId, prevVersion, manifest, installDir));
                        // The non-transactional branch below passes a null previous version. In
                        // that case revertir unregisters the app instead of restoring a version.
                        entregada = true;
                    } else {
                        tx.commit();
                    }
                } finally {
                    if (!entregada) tx.close();
                }
            } else {
                if (doWipe) {
                    deleteDirectory(installDir);
                }
                Files.createDirectories(installDir);
                writeAll(tempExtract, installDir, appId, manifest, onProgress, preserveHostManifest, null);
                if (defer != null) {
                    // Sin transacción: no hay nada apartado que restaurar
                    defer.add(new Diferido(null, appId, null, manifest, installDir));
                }
            }

            if (onProgress != null) onProgress.accept(1.0);
            // In deferred mode success is recorded before the caller has confirmed. A later
            // revertir adds a second, failed UPDATE entry.
            HistoryService.record(appId, manifest.name, action, manifest.version, true, null);
            return manifest;

        } catch (Exception e) {
            // When the manifest could not be read, the appId stands in for the name and the
            // version stays null.
            HistoryService.record(appId, (manifest != null ? manifest.name : appId),
                    action, (manifest != null ? manifest.version : null), false, e.getMessage());
            throw e;
        } finally {
            // This runs on every path, including cancellation and deferred delivery. The Diferido
            // does not depend on the temp copy.
            cleanup(tempExtract);
        }
    }

    /**
     * Escribe el paquete, ejecuta los pasos posteriores y registra la app, SIN decidir
     * el destino de la transacción: confirmarla o revertirla es tarea del llamador.
     */
    private static void writeAll(Path tempExtract, Path installDir, String appId,
                                 AppManifest manifest, Consumer<Double> onProgress,
                                 boolean preserveHostManifest, OverlayTx tx) throws Exception {
        // ── 4. Copia archivo a archivo (progreso 60–98%) ─────────────────────
        copyDirectory(tempExtract, installDir,
                onProgress == null ? null : p -> onProgress.accept(0.60 + p * 0.38),
                preserveHostManifest, tx);

        // ── bit ejecutable en Linux/mac ───────
        PosixExec.makeExecutable(installDir, manifest);

        // ── 5. Quitar lo que el paquete declara en remove ───
        pruneRemovals(installDir, manifest);

        // ── 6. Ejecutar script de instalación del paquete si existe (.bat / .sh) ──
        runInstallScript(installDir);

        // ── 7. Registrar en SQLite (una app = una fila; REPLACE por app_id) ──────
        registerInDatabase(appId, manifest, installDir);

        // ── 8. Crear accesos directos guiados por shortcuts del manifest ──
        createAppShortcuts(installDir, manifest);
    }


    /**
     * La actualización se canceló antes de modificar archivos de la instalación.
     * {@link #pospuesto()} indica si debe tratarse como "actualizar más tarde".
     */
    public static class UpdateAbortedException extends Exception {
        /** Qué pasó con el cierre del host; null = no se intentó cerrar. */
        public final AppCloseService.CloseOutcome outcome;

        public UpdateAbortedException(String m) { this(m, null); }

        public UpdateAbortedException(String m, AppCloseService.CloseOutcome outcome) {
            super(m);
            this.outcome = outcome;
        }


        /**
         * A missing outcome counts as "postponed", just like an explicit cancellation. Any other
         * close outcome means the update should not be retried later as a deferral.
         */
        public boolean pospuesto() {
            return outcome == null || outcome == AppCloseService.CloseOutcome.CANCELLED;
        }
    }

    /**
     * Hook consultado DESPUÉS de clasificar los destinos del paquete y ANTES de apartar
     * o escribir el primer archivo. {@code targets}: archivos existentes que esta
     * instalación va a apartar, reemplazar o quitar. Devolver {@code false}
     * cancela la instalación entera sin tocar el disco.
     */
    public interface PreWrite {
        boolean beforeWrite(List<Path> targets, Path installDir) throws Exception;
    }

    /**
     * Resultado de {@link #applyComponentDeferred}: {@link #confirmar()} da por buena la
     * actualización; {@link #revertir()} restaura los archivos y el registro previo.
     */
    public static final class Diferido {
        private final OverlayTx tx;
        private final String prevVersion;
        public final String appId;
        public final AppManifest manifest;
        public final Path installDir;
        private boolean cerrado;

        Diferido(OverlayTx tx, String appId, String prevVersion, AppManifest manifest, Path installDir) {
            this.tx = tx;
            this.appId = appId;
            this.prevVersion = prevVersion;
            this.manifest = manifest;
            this.installDir = installDir;
        }

        /** Da por buena la actualización. Solo actúa la primera vez. */
        public void confirmar() {
            // The shared flag makes the first call of either confirmar or revertir the only one
            // that acts. After that, both methods do nothing.
            if (cerrado) return;
            cerrado = true;
            if (tx != null) tx.commit();
        }

        /**
         * Deshace la actualización: revierte la transacción y devuelve el registro a la
         * versión previa (o da de baja la app si no había). Solo actúa la primera vez.
         */
        public void revertir() {
            if (cerrado) return;
            cerrado = true;
            if (tx != null) tx.rollback();
            // With no previous version, the app did not exist before this update, so the whole row
            // is removed.
            if (prevVersion == null) {
                try {
                    InstallerService.unregister(appId);
                } catch (SQLException e) {
                    System.err.println("[install] no se pudo dar de baja " + appId + ": " + e.getMessage());
                }
            } else {
                // Only the version column is restored. The name, install_path and installed_at
                // values written by this update stay in the row.
                try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                        "UPDATE installed_apps SET version = ? WHERE app_id = ?")) {
                    ps.setString(1, prevVersion);
                    ps.setString(2, appId);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    System.err.println("[install] no se pudo devolver la versión de " + appId + ": "
                            + e.getMessage());
                }
            }
            // A revert is always recorded as a failed UPDATE, even when the row was removed.
            HistoryService.record(appId, manifest.name, "UPDATE", manifest.version, false,
                    "revertido: no se completó la actualización de la app que lo requiere");
        }
    }

    /** Versión anterior registrada de la app, o null si no hay registro (o falla la base). */
    static String previousVersion(String appId) {
        try (PreparedStatement ps = LocalDatabase.get()
                .prepareStatement("SELECT version FROM installed_apps WHERE app_id = ?")) {
            ps.setString(1, appId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("version") : null;
            }
        } catch (SQLException e) {
            // An SQL error reads as "no previous version". The caller then treats the run as a
            // fresh INSTALL with no transaction.
            return null;
        }
    }

    /** Lee el manifest.json de una app ya instalada. */
    public static AppManifest loadManifest(String appId) throws IOException {
        Path manifestFile = installedDir(appId).resolve("manifest.json");
        return MAPPER.readValue(manifestFile.toFile(), AppManifest.class);
    }

    /** Lanza una app instalada según el SO actual. */
    public static void launch(String appId, AppManifest manifest) throws IOException {
        // The folder comes from the database row, not from the manifest id. A component registered
        // in its host's folder therefore starts in that folder.
        Path installDir = installedDir(appId);
        ProcessBuilder pb = new ProcessBuilder(buildLaunchCommand(installDir, manifest))
                .directory(installDir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.environment().putAll(launchEnvironment(installDir));
        // The process is started and not waited on. Its exit code is never observed, and its
        // output is discarded so a full pipe never blocks it.
        pb.start();
    }

    /** Ejecutables conocidos de Windows, por id, para apps que no declaran {@code launch.windows}. */
    static final Map<String, String> LANZADOR_CONOCIDO = Map.of(
            "orange_server", "OrangeServer.exe");

    /**
     * Qué ejecutable lanza la app en este sistema: el declarado en {@code launch}; si no hay
     * y existe {@code mainJar}, null (se lanza el JAR); si no, el lanzador conocido en Windows.
     */
    static String exeLanzador(AppManifest manifest, String osKey) {
        String exe = manifest.launch != null ? manifest.launch.get(osKey) : null;
        // A blank entry falls through as if it were absent. For example, on Windows with launch
        // {"linux":"run.sh"} and no mainJar, the id orange_server yields "OrangeServer.exe". The
        // same id with a mainJar yields null, so the JAR is launched.
        if (exe != null && !exe.isBlank()) return exe;
        // Con mainJar declarado, se lanza el JAR.
        if (manifest.mainJar != null && !manifest.mainJar.isBlank()) return null;
        // El lanzador conocido solo aplica en Windows.
        return "windows".equals(osKey) ? LANZADOR_CONOCIDO.get(manifest.id) : null;
    }

    /**
     * Línea de comando de lanzamiento: el EXE si hay uno, o java + JVM args + {@code -jar mainJar}.
     *
     * @throws IOException si no hay ejecutable para el SO o no existe en disco.
     */
    static List<String> buildLaunchCommand(Path installDir, AppManifest manifest) throws IOException {
        String osKey = PlatformUtil.osKey();
        String exe = exeLanzador(manifest, osKey);
        List<String> cmd = new ArrayList<>();
        if (exe != null && !exe.isBlank()) {
            // exe comes from the manifest, so it is resolved under installDir through safeResolve
            // instead of being used as given.
            Path target = ManifestSecurity.safeResolve(installDir, exe);
            if (!Files.exists(target)) {
                throw new IOException("Ejecutable no encontrado: " + target);
            }
            cmd.add(target.toAbsolutePath().toString());
        } else if (manifest.mainJar == null || manifest.mainJar.isBlank()) {
            // No hay ni exe aplicable a este SO ni mainJar.
            throw new IOException("No hay ejecutable para tu sistema (" + osKey + ").");
        } else {
            Path jar = ManifestSecurity.safeResolve(installDir, manifest.mainJar);
            if (!Files.exists(jar)) {
                throw new IOException("JAR no encontrado: " + jar);
            }
            cmd.add(resolveJava(installDir, manifest));
            // JVM args from the manifest go through safeJvmArgs before they reach the command
            // line.
            cmd.addAll(ManifestSecurity.safeJvmArgs(manifest.jvmArgs));
            cmd.add("-jar");
            cmd.add(jar.toAbsolutePath().toString());
        }
        return cmd;
    }

    /**
     * Entorno para lanzar una app fuera de Windows: indica qué Java usar
     * ({@code ASISTEC_JAVA}, {@code ASISTEC_JAVA_HOME}) y la carpeta de la app
     * ({@code ASISTEC_APP_DIR}). Se usa el Java propio, salvo que el runtime compartido
     * {@code java} instalado tenga una versión mayor. En Windows el mapa queda vacío.
     */
    public static Map<String, String> launchEnvironment(Path installDir) {
        // Runtime compartido "java", si está instalado.
        Path shared = null;
        try {
            if (isInstalled("java"))
                shared = installedDir("java");
        } catch (Exception ignored) { }
        // If the shared runtime cannot be looked up, shared stays null and the current java.home
        // is used.
        return launchEnvironment(installDir, shared, System.getProperty("java.home"),
                Runtime.version().feature(), PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS);
    }

    /** {@link #launchEnvironment(Path)} con las fuentes explícitas. */
    static Map<String, String> launchEnvironment(Path installDir, Path sharedJavaDir, String javaHome,
                                                 int currentFeature, boolean windows) {
        Map<String, String> env = new LinkedHashMap<>();
        // On Windows the map is always empty, even when a newer shared runtime exists.
        if (windows) return env;
        // Por defecto el Java actual, salvo...
        Path home = Path.of(javaHome);
        // ...que haya un runtime compartido de mayor versión.
        Path newer = newerSharedJavaHome(sharedJavaDir, currentFeature);
        if (newer != null) home = newer;
        env.put("ASISTEC_JAVA", home.resolve("bin").resolve("java").toAbsolutePath().toString());
        env.put("ASISTEC_JAVA_HOME", home.toAbsolutePath().toString());
        env.put("ASISTEC_APP_DIR", installDir.toAbsolutePath().toString());
        return env;
    }

    /** Home más nuevo dentro de {@code sharedJavaDir} que supere a {@code currentFeature}, o null. */
    static Path newerSharedJavaHome(Path sharedJavaDir, int currentFeature) {
        if (sharedJavaDir == null || !Files.isDirectory(sharedJavaDir)) return null;
        Path best = null;
        // The starting value is the current feature version, so a home is chosen only when it is
        // strictly newer. Equal versions keep the current Java.
        int bestFeature = currentFeature;
        try (Stream<Path> s = Files.list(sharedJavaDir)) {
            for (Path d : (Iterable<Path>) s::iterator) {
                // The first run of digits in the folder name is taken as the feature version. For
                // example, "jdk-21.0.2" gives 21 and "zulu17" gives 17. With current 17 and the
                // folders jdk-21 and jdk-25, jdk-25 wins.
                Matcher m = Pattern.compile("(\\d+)")
                        .matcher(d.getFileName().toString());
                if (!Files.isDirectory(d) || !m.find()) continue;
                // A digit run too long for an int throws NumberFormatException. The whole search
                // then returns null, not only this entry.
                int feature = Integer.parseInt(m.group(1));
                // Two layouts are accepted: bin/java directly under the folder, or the macOS
                // bundle layout Contents/Home/bin/java. A folder with neither is skipped.
                Path home = Files.isRegularFile(d.resolve("bin").resolve("java")) ? d
                        : Files.isRegularFile(d.resolve("Contents").resolve("Home").resolve("bin").resolve("java"))
                          ? d.resolve("Contents").resolve("Home") : null;
                if (home != null && feature > bestFeature) { best = home; bestFeature = feature; }
            }
        } catch (IOException | NumberFormatException e) { return null; }
        return best;
    }

    /**
     * Java de la app: el declarado en el manifest si existe en disco; si no, el runtime
     * {@code <app>/runtime/bin/}; sin ninguno de los dos, el Java del {@code PATH}.
     */
    private static String resolveJava(Path installDir, AppManifest manifest) {
        boolean win = "windows".equals(PlatformUtil.osKey());
        // A manifest path rejected by safeResolve is only logged. The lookup then falls back to
        // the bundled runtime.
        if (manifest.java != null) {
            String rel = manifest.java.get(PlatformUtil.osKey());
            if (rel != null && !rel.isBlank()) {
                try {
                    Path p = ManifestSecurity.safeResolve(installDir, rel);
                    if (Files.exists(p)) return p.toAbsolutePath().toString();
                } catch (SecurityException se) { // ruta del manifest no permitida
                    System.err.println("[install] manifest.java ignorado por seguridad: " + se.getMessage());
                }
            }
        }
        Path conv = installDir.resolve("runtime").resolve("bin").resolve(win ? "javaw.exe" : "java");
        if (Files.exists(conv)) return conv.toAbsolutePath().toString();
        // This is the last fallback: a bare name found through PATH, with no existence check. On
        // Windows it is javaw, which has no console window.
        return win ? "javaw" : "java";
    }

    /** Elimina la carpeta de instalación y el registro de la base de datos. */
    public static void uninstall(String appId) throws Exception {
        Path installDir = installedDir(appId);
        // Datos para el historial, leídos ANTES de borrar el registro.
        String histName = appId, histVersion = null;
        // The name and version are read before the row is deleted, so both the success and the
        // failure history entries can carry them.
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "SELECT app_name, version FROM installed_apps WHERE app_id = ?")) {
            ps.setString(1, appId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    histName = rs.getString("app_name");
                    histVersion = rs.getString("version");
                }
            }
        } catch (SQLException ignored) { }

        try {
            // Un componente registrado en la carpeta de su host solo se da de baja: la carpeta,
            // el manifest.json y los accesos directos son del host.
            boolean carpetaDelHost = false;
            // Quitar los accesos directos ANTES de borrar la carpeta: hace falta
            // el manifest para saber su nombre.
            try {
                Path mf = installDir.resolve("manifest.json");
                if (Files.exists(mf)) {
                    AppManifest m = MAPPER.readValue(mf.toFile(), AppManifest.class);
                    carpetaDelHost = !appId.equals(m.id) && hasExactCoLocatedApp(installDir, appId);
                    String name = (m.shortcuts != null && m.shortcuts.name != null
                            && !m.shortcuts.name.isBlank()) ? m.shortcuts.name : m.name;
                    if (!carpetaDelHost && name != null && !name.isBlank()) {
                        ShortcutUtil.removeWindows(name);
                        // mac: quitar el .app (no en modo dev)
                        if (!PlatformUtil.isDev()) ShortcutUtil.removeMac(name, m.id);
                    }
                }
            } catch (Exception ignored) { /* manifest ilegible: la carpeta se borra igual */ }
            // If the folder cannot be deleted, the exception skips unregister. The row then stays
            // and still points at the partly deleted folder.
            if (!carpetaDelHost) deleteDirectory(installDir);
            unregister(appId);
            // Dar de baja también los componentes registrados dentro de la carpeta borrada.
            if (!carpetaDelHost) unregisterNested(appId, installDir);
            HistoryService.record(appId, histName, "UNINSTALL", histVersion, true, null);
        } catch (Exception e) {
            HistoryService.record(appId, histName, "UNINSTALL", histVersion, false, e.getMessage());
            throw e;
        }
    }

    /**
     * Da de baja, junto a {@code appId}, a los componentes cuya carpeta registrada está DENTRO de
     * {@code installDir} (la que acaba de borrarse). Best-effort: un fallo de BD no frena la
     * desinstalación principal.
     */
    private static void unregisterNested(String appId, Path installDir) {
        Path base = installDir.toAbsolutePath().normalize();
        List<String> ids = new ArrayList<>();
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "SELECT app_id, install_path FROM installed_apps");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String p = rs.getString(2);
                if (p == null || p.isBlank() || appId.equals(rs.getString(1))) continue;
                // Path.startsWith compares whole name elements. So "/apps/foo/plugin" is nested
                // under "/apps/foo", but "/apps/foobar" is not.
                if (Path.of(p).toAbsolutePath().normalize().startsWith(base))
                    ids.add(rs.getString(1));
            }
            // The ids are collected during the scan and deleted after it, so rows are not removed
            // while the result set is still being read.
            for (String id : ids) unregister(id);
        } catch (Exception e) {
            System.err.println("[uninstall] no se pudieron dar de baja los componentes de "
                    + appId + ": " + e.getMessage());
        }
    }

    /** Da de baja una app del registro, sin tocar su carpeta. */
    public static void unregister(String appId) throws SQLException {
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "DELETE FROM installed_apps WHERE app_id = ?")) {
            ps.setString(1, appId);
            ps.executeUpdate();
        }
    }

    /** Borra un directorio recursivamente; los errores se ignoran (limpieza best-effort). */
    public static void cleanup(Path dir) {
        try { deleteDirectory(dir); } catch (IOException ignored) { }
    }

    /** Ruta del directorio de una app instalada, según su registro en la base de datos. */
    public static Path installedDir(String appId) throws IOException {
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "SELECT install_path FROM installed_apps WHERE app_id = ?")) {
            // The path is returned as stored. It is not checked to exist on disk.
            ps.setString(1, appId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String p = rs.getString("install_path");
                    // A row with a blank install_path is treated the same as having no row.
                    if (p != null && !p.isBlank()) return Path.of(p);
                }
            }
        } catch (SQLException e) {
            throw new IOException("No se pudo leer la instalación de " + appId
                    + ": " + e.getMessage(), e);
        }
        throw new IOException("No hay registro de instalación para " + appId);
    }

    /** True si la app figura instalada según el registro en la base de datos. */
    public static boolean isInstalled(String appId) {
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "SELECT 1 FROM installed_apps WHERE app_id = ?")) {
            ps.setString(1, appId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /** IDs de todas las apps instaladas según el registro en la base de datos. */
    public static List<String> installedAppIds() {
        List<String> ids = new ArrayList<>();
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "SELECT app_id FROM installed_apps");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) ids.add(rs.getString(1));
        } catch (SQLException e) {
            System.err.println("No se pudieron listar las apps instaladas: " + e.getMessage());
        }
        return ids;
    }

    // ── Privado ──────────────────────────────────────────────────────────────

    /** macOS: el acceso directo es un {@code .app}, opcionalmente agregado al Dock. */
    private static void createMacApp(Path installDir, AppManifest manifest) {
        AppManifest.Shortcuts sc = manifest.shortcuts;
        // On macOS only startMenu creates the .app. The desktop flag has no effect here.
        if (sc == null || !sc.startMenu) return;
        if (PlatformUtil.isDev()) return;
        String name = (sc.name != null && !sc.name.isBlank()) ? sc.name : manifest.name;
        try {
            Path icon = null;
            if (sc.icon != null && !sc.icon.isBlank()) {
                // El ícono declarado debe ser un .png o tener un .png hermano.
                icon = MacAppBundle.iconoPng(installDir,
                        ManifestSecurity.safeResolve(installDir, sc.icon));
                if (icon == null)
                    System.err.println("[install] ícono " + sc.icon
                            + " no es un .png ni tiene un .png hermano (<nombre>.png o <nombre>512.png):"
                            + " el .app queda sin ícono.");
            } else {
                // Sin shortcuts.icon se busca un ícono en la raíz de la app.
                icon = MacAppBundle.iconoEnRaiz(installDir, name, manifest.id);
            }
            // This needs the final launch command and environment, which is why shortcuts are
            // created after the copy and the registration. Any failure here is only logged.
            Path bundle = ShortcutUtil.createMac(name, manifest.id, manifest.version,
                    buildLaunchCommand(installDir, manifest), installDir, launchEnvironment(installDir), icon);
            // Se agrega al Dock si la configuración lo pide.
            if (bundle != null && AppConfig.dockAdd())
                MacDock.add(bundle);
        } catch (Exception e) {
            System.err.println("[install] no se pudo crear el .app de " + name
                    + ": " + e.getMessage());
        }
    }

    /**
     * Alinea el Dock de macOS con la opción Dock: agrega o quita los {@code .app}
     * de todas las apps instaladas que tengan acceso en el menú. Solo toca los
     * {@code .app} creados por la toolbox.
     */
    public static void syncMacDock(boolean add) {
        if (PlatformUtil.CURRENT != PlatformUtil.OS.MAC || PlatformUtil.isDev()) return;
        for (String id : installedAppIds()) {
            try {
                AppManifest m = loadManifest(id);
                // A component that shares its host's folder reads the host's manifest.json. The id
                // check skips such entries, so the Dock is not changed twice for the host.
                if (m == null || m.shortcuts == null || !m.shortcuts.startMenu || !id.equals(m.id)) continue;
                String name = (m.shortcuts.name != null && !m.shortcuts.name.isBlank())
                        ? m.shortcuts.name : m.name;
                Path bundle = MacAppBundle.pathOf(
                        MacAppBundle.appsDir(), name, id);
                // Bundles not created by the toolbox are never added to or removed from the Dock.
                if (!MacAppBundle.esNuestro(bundle)) continue;
                if (add) MacDock.add(bundle);
                else MacDock.remove(bundle);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Accesos directos según lo que declare el manifest: en macOS un {@code .app};
     * en el resto, mediante {@link ShortcutUtil#createWindows}. Sin {@code shortcuts}
     * en el manifest no hay accesos.
     */
    private static void createAppShortcuts(Path installDir, AppManifest manifest) {
        // macOS is dispatched before the null check because createMacApp checks shortcuts itself.
        if (PlatformUtil.CURRENT == PlatformUtil.OS.MAC) { createMacApp(installDir, manifest); return; }
        if (manifest.shortcuts == null) return;
        AppManifest.Shortcuts sc = manifest.shortcuts;
        if (!sc.desktop && !sc.startMenu) return;
        String name = (sc.name != null && !sc.name.isBlank()) ? sc.name : manifest.name;
        String osKey = PlatformUtil.osKey();
        String exe = exeLanzador(manifest, osKey);
        String target;
        String arguments = "";
        String icon;
        try {
            if (exe != null && !exe.isBlank()) {
                target = ManifestSecurity.safeResolve(installDir, exe).toAbsolutePath().toString();
            } else if (manifest.mainJar == null || manifest.mainJar.isBlank()) {
                // Nada que lanzar en este SO: sin accesos.
                return;
            } else {
                target = resolveJava(installDir, manifest);
                Path jar = ManifestSecurity.safeResolve(installDir, manifest.mainJar);
                StringBuilder sb = new StringBuilder();
                // The JVM args are joined with spaces and not quoted. Only the jar path is quoted.
                // For example, ["-Xmx512m"] gives `-Xmx512m -jar "C:\...\app.jar"`.
                for (String j : ManifestSecurity.safeJvmArgs(manifest.jvmArgs)) sb.append(j).append(' ');
                sb.append("-jar \"").append(jar.toAbsolutePath()).append('"');
                arguments = sb.toString();
            }
            icon = (sc.icon != null && !sc.icon.isBlank())
                    ? ManifestSecurity.safeResolve(installDir, sc.icon).toAbsolutePath().toString() : "";
        } catch (SecurityException se) { // ruta del manifest no permitida
            System.err.println("[install] accesos directos omitidos por seguridad: " + se.getMessage());
            return;
        }
        ShortcutUtil.createWindows(name, sc.desktop, sc.startMenu, target, arguments,
                installDir.toAbsolutePath().toString(), icon);
    }

    /**
     * Registra la app en la base de datos. Una app = una fila por su id;
     * {@code INSERT OR REPLACE} reemplaza la fila previa.
     */
    private static void registerInDatabase(String appId, AppManifest manifest, Path installDir)
            throws SQLException {
        // REPLACE keeps one row per app only through a unique key on app_id. Without that key, a
        // second install would add a second row.
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement("""
                INSERT OR REPLACE INTO installed_apps
                    (app_id, app_name, version, install_path, installed_at)
                VALUES (?, ?, ?, ?, ?)
                """)) {

            ps.setString(1, appId);
            ps.setString(2, manifest.name);
            ps.setString(3, manifest.version);
            ps.setString(4, installDir.toAbsolutePath().toString());
            // installed_at is stored as epoch milliseconds.
            ps.setLong(5, System.currentTimeMillis());

            ps.executeUpdate();
        }
    }

    /** Ejecuta el script post-instalación del paquete si existe (.bat en Windows, .sh en Unix). */
    private static void runInstallScript(Path installDir) {
        String script = switch (PlatformUtil.CURRENT) {
            case WINDOWS              -> "install-win.bat";
            case LINUX, MAC           -> "install-unix.sh";
            default                   -> null;
        };
        if (script == null) return;

        Path scriptPath = installDir.resolve(script);
        if (!Files.exists(scriptPath)) return;

        try {
            ProcessBuilder pb = switch (PlatformUtil.CURRENT) {
                case WINDOWS -> new ProcessBuilder("cmd.exe", "/c", scriptPath.toString());
                default      -> new ProcessBuilder("bash", scriptPath.toString());
            };
            // waitFor blocks the install with no timeout until the script exits. The exit code is
            // not checked.
            pb.directory(installDir.toFile())
              .inheritIO()
              .start()
              .waitFor();
        } catch (Exception e) {
            // Las fallas de post-instalación no abortan el flujo principal.
            System.err.println("Advertencia: error en script de instalación: " + e.getMessage());
        }
    }

    /**
     * Archivos existentes en la instalación que el paquete extraído va a reemplazar.
     *
     * @param skipRootManifest true → el {@code manifest.json} raíz no se escribe, así que
     *        tampoco cuenta como destino.
     */
    static List<Path> overlayTargets(Path extractedRoot, Path installDir, boolean skipRootManifest)
            throws IOException {
        List<Path> out = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(extractedRoot)) {
            for (Path src : (Iterable<Path>) walk::iterator) {
                if (!Files.isRegularFile(src)) continue;
                Path rel = extractedRoot.relativize(src);
                if (skipRootManifest && rel.toString().equals("manifest.json")) continue;
                Path target = installDir.resolve(rel);
                // Only files that already exist count as targets. Files new to the install are
                // tracked instead during the copy, through trackCreated.
                if (Files.isRegularFile(target)) out.add(target);
            }
        }
        return out;
    }

    /**
     * Quita del directorio temporal los archivos del paquete que ya están en la carpeta
     * de instalación con contenido idéntico (mismo tamaño y mismos bytes), para no
     * copiarlos de nuevo. El {@code manifest.json} raíz se copia siempre.
     *
     * @return cantidad de archivos omitidos
     */
    static int omitirIdenticos(Path extractedRoot, Path installDir) throws IOException {
        int n = 0;
        List<Path> archivos;
        // The walk is collected into a list first because the loop deletes files from the tree
        // being walked.
        try (Stream<Path> walk = Files.walk(extractedRoot)) {
            archivos = walk.filter(Files::isRegularFile).toList();
        }
        for (Path src : archivos) {
            Path rel = extractedRoot.relativize(src);
            if (rel.toString().equals("manifest.json")) continue; // el manifest se copia siempre
            Path target = installDir.resolve(rel);
            try {
                // The size check runs first, so the full byte comparison happens only for files of
                // equal size. A mismatch result of -1 means no differing byte was found.
                if (Files.isRegularFile(target)
                        && Files.size(target) == Files.size(src)
                        && Files.mismatch(src, target) == -1L) {
                    // The file is deleted from the temp copy, not from the install. The later copy
                    // therefore skips it and it is never listed as a target.
                    Files.delete(src);
                    n++;
                }
            } catch (IOException ignored) {
                // Sin poder comparar, el archivo se copia igual.
            }
        }
        return n;
    }

    /**
     * Archivos existentes que {@link #pruneRemovals} va a quitar según {@code remove},
     * con las mismas reglas (rutas permitidas y prefijos protegidos).
     */
    static List<Path> removalTargets(Path installDir, AppManifest manifest) {
        List<Path> out = new ArrayList<>();
        if (manifest.remove == null || manifest.remove.isEmpty()) return out;
        Path root = installDir.toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) return out;
        Set<String> prot = protectedPrefixes(manifest);
        for (String entry : manifest.remove) {
            if (entry == null || entry.isBlank()) continue;
            String glob = entry.replace('\\', '/').trim();
            // Three kinds of entries are skipped: a leading "/", a drive letter such as "C:", or
            // any ".." anywhere. The last check also rejects names that merely contain two dots in
            // a row.
            if (glob.startsWith("/") || glob.contains("..")
                    || (glob.length() > 1 && glob.charAt(1) == ':')) continue;
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    // Only regular files are listed. A glob that matches a directory lists every
                    // file below it, because pruneRemovals deletes that directory whole.
                    if (p.equals(root) || !Files.isRegularFile(p)) continue;
                    for (Path q = p; !q.equals(root); q = q.getParent()) {
                        String rel = root.relativize(q).toString().replace('\\', '/');
                        if (globMatch(glob, rel) && !isProtected(rel, prot)) { out.add(p); break; }
                    }
                }
            } catch (IOException ignored) { }
        }
        return out;
    }

    /** Prefijos relativos a la carpeta de la app que guardan datos y nunca se borran. */
    private static final List<String> PROTECTED_PREFIXES = List.of("bin/inf", "bin/key", "var", "config");

    /**
     * Lo que nunca se borra: los {@link #PROTECTED_PREFIXES} más las rutas relativas
     * declaradas por la app en {@code configPaths} (las absolutas se ignoran).
     */
    private static Set<String> protectedPrefixes(AppManifest manifest) {
        Set<String> prot = new HashSet<>(PROTECTED_PREFIXES);
        if (manifest.configPaths != null) {
            for (String v : manifest.configPaths.values()) {
                if (v == null || v.isBlank()) continue;
                String rel = v.replace('\\', '/').trim();
                // configPaths values are checked only for being absolute, not for "..".
                if (rel.startsWith("/") || (rel.length() > 1 && rel.charAt(1) == ':')) continue;
                prot.add(rel);
            }
        }
        return prot;
    }

    /**
     * ¿La carpeta contiene alguna ruta protegida: base o {@code configPaths}?
     * Se usa para degradar una reinstalación a superposición.
     */
    private static boolean containsProtectedData(Path installDir, AppManifest manifest) {
        List<String> prefixes = new ArrayList<>(PROTECTED_PREFIXES);
        if (manifest.configPaths != null) {
            for (String v : manifest.configPaths.values()) {
                if (v == null || v.isBlank()) continue;
                String rel = v.replace('\\', '/').trim();
                if (rel.startsWith("/") || (rel.length() > 1 && rel.charAt(1) == ':')) continue;
                prefixes.add(rel);
            }
        }
        // The mere existence of any protected path is enough to keep the folder from being wiped.
        // Whether it holds data is not checked.
        for (String pre : prefixes) {
            Path p = installDir;
            for (String seg : pre.split("/"))
                if (!seg.isEmpty()) p = p.resolve(seg);
            if (Files.exists(p)) return true;
        }
        return false;
    }

    /**
     * ¿Hay otra app registrada en esta carpeta, dentro de ella o en una carpeta que la contiene?
     * Si es así, una reinstalación no debe borrar la carpeta.
     */
    private static boolean hasCoLocatedComponent(Path installDir, String selfAppId) {
        Path self = installDir.toAbsolutePath().normalize();
        try (PreparedStatement ps = LocalDatabase.get()
                .prepareStatement("SELECT install_path FROM installed_apps WHERE app_id <> ?")) {
            ps.setString(1, selfAppId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String p = rs.getString("install_path");
                    if (p == null || p.isBlank()) continue;
                    Path other = Path.of(p).toAbsolutePath().normalize();
                    // Three relations count: the same folder, another app nested inside this one,
                    // or this app nested inside another. For example, /apps/host/plugin or /apps
                    // both block a wipe of /apps/host.
                    if (other.equals(self) || other.startsWith(self) || self.startsWith(other))
                        return true;
                }
            }
        } catch (SQLException e) {
            // A failed query returns false, which lets the wipe go ahead.
            System.err.println("[install] no se pudo verificar co-ubicación: " + e.getMessage());
        }
        return false;
    }

    /**
     * ¿Hay otra app registrada exactamente en esta misma carpeta?
     * En ese caso un componente no escribe su manifest.json raíz sobre el de esa app.
     */
    private static boolean hasExactCoLocatedApp(Path installDir, String selfAppId) {
        Path self = installDir.toAbsolutePath().normalize();
        try (PreparedStatement ps = LocalDatabase.get()
                .prepareStatement("SELECT install_path FROM installed_apps WHERE app_id <> ?")) {
            ps.setString(1, selfAppId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String p = rs.getString("install_path");
                    if (p != null && !p.isBlank()
                            && Path.of(p).toAbsolutePath().normalize().equals(self))
                        return true;
                }
            }
        } catch (SQLException e) {
            // A failed query returns false, so the component writes its root manifest.json.
            System.err.println("[install] no se pudo verificar carpeta compartida: " + e.getMessage());
        }
        return false;
    }

    /**
     * Quita de la carpeta de instalación lo que el paquete declara en {@code remove}.
     * Seguridad: rutas con {@code ..} o absolutas ('/' o letra de unidad) se ignoran;
     * lo protegido no se borra.
     */
    private static void pruneRemovals(Path installDir, AppManifest manifest) throws IOException {
        if (manifest.remove == null || manifest.remove.isEmpty()) return;
        Path root = installDir.toAbsolutePath().normalize();
        Set<String> protectedPrefixes = protectedPrefixes(manifest);

        for (String entry : manifest.remove) {
            if (entry == null || entry.isBlank()) continue;
            String glob = entry.replace('\\', '/').trim();
            // These are the same path rules as in removalTargets, so the files staged aside and
            // the files actually deleted come from the same filter.
            if (glob.startsWith("/") || glob.contains("..")
                    || (glob.length() > 1 && glob.charAt(1) == ':')) {
                System.err.println("[prune] ignorado (ruta no permitida): " + entry);
                continue;
            }

            List<Path> matches = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    if (p.equals(root)) continue;
                    String rel = root.relativize(p).toString().replace('\\', '/');
                    if (globMatch(glob, rel) && !isProtected(rel, protectedPrefixes)) matches.add(p);
                }
            } catch (IOException e) {
                System.err.println("[prune] error recorriendo para '" + entry + "': " + e.getMessage());
                continue;
            }
            // Rutas más largas primero: hijos antes que padres.
            matches.sort(Comparator.comparingInt((Path p) -> p.toString().length()).reversed());
            // Each match is deleted on its own. A file that fails to delete stays in place and the
            // install still succeeds.
            for (Path m : matches) {
                try {
                    if (Files.isDirectory(m)) deleteDirectory(m);
                    else Files.deleteIfExists(m);
                } catch (IOException e) {
                    // Best-effort: un archivo en uso no frena la instalación.
                    System.err.println("[prune] no se pudo quitar '" + root.relativize(m)
                            + "' (¿en uso?): " + e.getMessage()
                            + " — se continúa, puede quedar una versión vieja");
                }
            }
        }
    }

    /**
     * Match de {@code realPath} contra {@code pattern}: {@code **} cualquier cosa,
     * {@code *} cualquier secuencia sin cruzar {@code /}, {@code ?} un carácter que no sea {@code /}.
     */
    private static boolean globMatch(String pattern, String realPath) {
        StringBuilder re = new StringBuilder("^");
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case '*' -> {
                    if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '*') {
                        re.append(".*"); i++;           // `**` cruza el /
                    } else {
                        re.append("[^/]*");             // `*` corta en el /
                    }
                }
                case '?' -> re.append("[^/]");
                // Regex metacharacters are escaped so they match literally in file names.
                case '.', '\\', '+', '(', ')', '[', ']', '{', '}', '^', '$', '|' ->
                    re.append('\\').append(c);
                default -> re.append(c);
            }
        }
        re.append('$');
        try {
            // A pattern that still fails to compile counts as no match, so nothing is deleted for
            // it.
            return realPath.matches(re.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * ¿La ruta relativa está protegida? Lo está el {@code manifest.json} raíz y todo
     * lo que coincide con un prefijo protegido o está debajo de él.
     */
    private static boolean isProtected(String realPath, Set<String> protectedPrefixes) {
        if (realPath.equals("manifest.json")) return true;
        for (String pre : protectedPrefixes) {
            // The match is by whole segment. "var" protects "var" and "var/x" but not
            // "variables.txt".
            if (realPath.equals(pre) || realPath.startsWith(pre + "/")) return true;
        }
        return false;
    }

    /**
     * Copia {@code source} a {@code dest} archivo por archivo, reportando el progreso en base a los bytes.
     * @param skipRootManifest true → no copiar el {@code manifest.json} de la raíz.
     * @param tx si no es null, registra los archivos que no existían antes de copiar
     */
    private static void copyDirectory(Path source, Path dest, Consumer<Double> onProgress, boolean skipRootManifest, OverlayTx tx)
            throws IOException {
        long total = 0;
        // The size pre-pass runs only when someone listens for progress. Without a listener, total
        // stays 0 and no progress is reported.
        if (onProgress != null) {
            try (Stream<Path> s = Files.walk(source)) {
                for (Path p : (Iterable<Path>) s::iterator)
                    if (Files.isRegularFile(p)) total += Files.size(p);
            }
        }
        long copied = 0;
        double lastPct = 0;

        try (Stream<Path> stream = Files.walk(source)) {
            for (Path src : (Iterable<Path>) stream::iterator) {
                Path rel = source.relativize(src);
                if (skipRootManifest && rel.toString().equals("manifest.json")) continue;
                Path target = dest.resolve(rel);
                if (Files.isDirectory(src)) {
                    Files.createDirectories(target);
                } else {
                    // Existence is checked before the copy, so the transaction records only files
                    // this install created. Overwritten files are restored instead from the staged
                    // copies.
                    boolean existed = Files.exists(target);
                    FileRetry.copyWithRetry(src, target);
                    if (tx != null && !existed) tx.trackCreated(target); // archivo nuevo: registrarlo en la transacción
                    // An empty package has total 0 and reports no copy progress. For example, with
                    // 200 MB total a report goes out about every 2 MB.
                    if (onProgress != null && total > 0) {
                        copied += Files.size(src);
                        double pct = Math.min((double) copied / total, 1.0);
                        // Avisar solo cada 1% o al terminar.
                        if (pct - lastPct >= 0.01 || pct >= 1.0) {
                            onProgress.accept(pct); lastPct = pct;
                        }
                    }
                }
            }
        }
    }

    /** Borra un directorio y todo su contenido (hijos antes que el padre). */
    private static void deleteDirectory(Path dir) throws IOException {
        // Without this check a missing folder would make cleanup and the wipe throw.
        if (!Files.exists(dir)) return; // Files.walk falla si no existe
        List<Path> all = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) stream::iterator) all.add(p);
        }
        // A child path always sorts after its parent, so reverse order deletes contents before
        // their folders.
        all.sort(Comparator.reverseOrder());
        for (Path p : all) Files.deleteIfExists(p);
    }
}
