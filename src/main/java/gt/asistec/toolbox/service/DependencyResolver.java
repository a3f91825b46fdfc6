package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.SevenZipUtil;
import gt.asistec.toolbox.util.VersionComparator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Resuelve las dependencias ({@code requires}) de una aplicación: descarga
 * (si hace falta) e instala o actualiza cada componente requerido, y los
 * requeridos por éstos antes que ellos.
 *
 * <p>Un requisito puede exigir una versión mínima para un componente
 * ({@link AppInfo#minRequerida}). Si la versión que queda instalada no la
 * alcanza, la acción en curso se cancela con una excepción.</p>
 *
 * <p><b>Utilidades del ToolBox.</b> Las de tipo utilidad
 * ({@link AppInfo#isUtility()}) ya instaladas se actualizan en silencio
 * ({@link #syncInstalledUtilities}), salvo las que exige alguna app con
 * actualización pendiente: ésas van dentro de la actualización de esa app.</p>
 */
public class DependencyResolver {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Cerrojo entre las escrituras de componentes compartidos dentro de este
     * proceso. Lo toman {@link #apply}, {@link Lote#aplicar} y
     * {@link DiskCleanup#retirar}; el sync silencioso y la limpieza sólo
     * escriben si está libre.
     */
    static final ReentrantLock ESCRITURA = new ReentrantLock();

    private final AppRegistryService registry = new AppRegistryService();

    /**
     * Se asegura de que todos los componentes requeridos por {@code app} (y los
     * que éstos requieren) estén instalados; con {@code withUpdates} también se
     * actualizan los ya instalados. Si un componente queda por debajo de la
     * versión mínima exigida, lanza.
     *
     * @param app         aplicación cuyas dependencias se resuelven
     * @param withUpdates {@code true} = actualiza también los componentes
     *                    instalados, {@code false} = sólo instala los faltantes
     * @param status      callback de mensajes de progreso (puede ser {@code null})
     * @throws Exception si una dependencia no se puede descargar/aplicar/verificar
     */
    public void ensure(AppInfo app, boolean withUpdates, Consumer<String> status) throws Exception {
        if (app == null || app.requires == null || app.requires.isEmpty()) return;
        // visited: evita procesar dos veces un mismo componente.
        Set<String> visited = new LinkedHashSet<>();
        // One visited set serves all top-level requirements, so a component shared by two of them
        // is handled once.
        for (String depId : app.requires) {
            ensureOne(app, depId, withUpdates, status, visited);
        }
    }

    /**
     * Asegura UNA dependencia y, antes, las suyas (recursivo: un componente
     * puede requerir a otro). Sólo instala si falta; si ya está y
     * {@code update} lo permite, aplica su actualización.
     *
     * @param requirer el componente/app que la exige; nullable.
     *                 Su versión mínima para la dependencia, si la hay, se exige;
     *                 quedar por debajo cancela la acción en curso
     * @param id       id del componente requerido
     * @param update   si {@code true} también se actualiza un componente ya instalado;
     *                 {@code false} lo deja quieto con cualquier versión instalada
     */
    private void ensureOne(AppInfo requirer, String id, boolean update,
                           Consumer<String> status, Set<String> visited) throws Exception {
        // visited is marked before recursing, so a cycle such as a requires b requires a stops at
        // the second visit. A component reached again through another requirer is skipped too.
        if (id == null || id.isBlank() || !visited.add(id)) return; // blank o ya procesado

        // Instalada y sin actualización pedida: ni se consulta el catálogo.
        if (!update && InstallerService.isInstalled(id)) return;

        AppInfo comp = registry.loadAppFresh(id);
        if (comp == null) {
            throw new IOException("Componente requerido no está en el catálogo: " + id);
        }

        // Anidadas primero (orden de instalación).
        if (comp.requires != null) {
            // The component itself is passed as requirer, so its own minimums apply to its
            // sub-dependencies, and those are installed before it.
            for (String sub : comp.requires) ensureOne(comp, sub, update, status, visited);
        }

        String os = PlatformUtil.osKey();
        Artifact installerArt = comp.installerFor(os);
        if (!comp.isInstalled()) {
            if (installerArt == null || installerArt.url == null || installerArt.url.isBlank()) {
                // Java sin instalador en mac: puede cubrirlo la JVM del ToolBox.
                if (cubiertoPorJvmDelToolbox(comp, os)) {
                    verificarMinimaJvm(requirer, comp);
                    return;
                }
                throw new IOException("El componente " + comp.id
                        + " aún no tiene versión para " + os + ".");
            }
            if (status != null) status.accept("Instalando " + comp.name + "…");
            AppManifest m = apply(comp, installerArt);
            // Checks the version from the installed manifest, which need not match the catalog's.
            verificarMinima(requirer, comp, m.version); // la instalada debe cumplir la mínima
            return;
        }

        // Ya instalada: sin update pedido, queda con lo que tiene.
        if (!update) return;
        // Starts from the installed version, so the minimum is checked even when no update is
        // offered.
        String version = comp.installedVersion;
        if (comp.hasComponentUpdate(os)) {
            if (status != null) status.accept("Actualizando " + comp.name + "…");
            // Libs components take the separate update artifact. Others are reinstalled with the
            // full installer.
            Artifact upd = comp.isLibs() ? comp.update : installerArt;
            version = apply(comp, upd).version;
        }
        verificarMinima(requirer, comp, version); // lo instalado también cuenta
    }

    /**
     * Actualiza en silencio las utilidades del ToolBox ya instaladas que el
     * catálogo ofrece en versión nueva. Cada actualización se aplica verificada
     * y con rollback ({@link #aplicarVerificado}), y sólo si no hay otra
     * escritura de componentes en curso.
     *
     * <p>Se salta las que no son utilidades, las que no están instaladas y las
     * que alguna app con actualización pendiente {@code requires}: ésas se
     * resuelven dentro de la actualización de esa app, nunca sueltas. Los
     * errores se registran y se reintenta en el próximo ciclo.</p>
     *
     * @param catalog catálogo ya cargado; {@code null} lo salta por completo
     * @param status  callback de mensajes (puede ser {@code null})
     */
    public void syncInstalledUtilities(List<AppInfo> catalog, Consumer<String> status) {
        if (catalog == null) return; // sin catálogo no hay nada que sincronizar
        String os = PlatformUtil.osKey();
        // Los componentes que exige alguna app con actualización pendiente no
        // se aplican sueltos: van dentro de esa actualización.
        Set<String> conAppPendiente = new HashSet<>();
        for (AppInfo a : catalog) {
            // Only apps with a pending update reserve their requirements. Utilities required only
            // by up-to-date apps stay with the silent sync.
            if (a != null && a.hasUpdate() && a.requires != null) {
                conAppPendiente.addAll(a.requires);
            }
        }
        for (AppInfo comp : catalog) {
            if (comp == null || !comp.isUtility() || !comp.isInstalled()) continue;
            // The try wraps each component separately, so one failure is logged and the loop moves
            // on to the next.
            try {
                if (!comp.hasComponentUpdate(os)) continue;

                if (conAppPendiente.contains(comp.id)) {
                    System.out.println("[DependencyResolver] " + comp.id
                            + " no se aplica suelto: lo exige una app con actualización"
                            + " pendiente y va dentro de ella, antes que la app.");
                    continue;
                }

                Artifact upd = comp.isLibs() ? comp.update : comp.installerFor(os);
                if (upd == null || upd.url == null || upd.url.isBlank()) continue;
                if (status != null) status.accept("Actualizando " + comp.name + " en segundo plano…");
                // true means write only if the lock is free, so a silent update never waits behind
                // another write.
                if (apply(comp, upd, true) == null) {
                    // No se escribió: los tmp ya se limpiaron en apply().
                    System.out.println("[DependencyResolver] " + comp.id
                            + ": hay otra escritura de componentes en curso; se reintenta en el próximo ciclo.");
                    continue;
                }
                System.out.println("[DependencyResolver] " + comp.id
                        + " actualizado en silencio a " + upd.version + ".");
            } catch (Exception e) {
                System.err.println("[DependencyResolver] sync silencioso de " + comp.id
                        + " falló (se reintenta en el próximo ciclo): " + e.getMessage());
            }
        }
    }

    /**
     * Descarga {@code art}, lo aplica verificado bajo {@link #ESCRITURA} y lo
     * confirma. Usa su propio directorio temporal y lo limpia siempre.
     *
     * @return el manifest instalado (trae {@code version})
     */
    private AppManifest apply(AppInfo comp, Artifact art) throws Exception {
        return apply(comp, art, false);
    }

    /**
     * @param soloSiLibre si {@code true} y otra escritura de componentes compartidos
     *                    ya está en curso ({@link #ESCRITURA}), no escribe nada y
     *                    devuelve {@code null}. Lo usa el sync silencioso.
     */
    private AppManifest apply(AppInfo comp, Artifact art, boolean soloSiLibre) throws Exception {
        // The "asistec-dep-" prefix is on DiskCleanup's sweep list, so a folder left behind by an
        // interrupted run is removed once it is 24 hours old.
        Path tmpDir = Files.createTempDirectory("asistec-dep-" + comp.id + "-");
        try {
            Path archive = tmpDir.resolve(comp.id + ".7z");
            descargar(comp, art, archive);
            if (soloSiLibre) {
                // Returning null here still passes through the outer finally, so the downloaded
                // archive and its temp folder are deleted and nothing is written.
                if (!ESCRITURA.tryLock()) return null;
            } else {
                ESCRITURA.lock();
            }
            try {
                // Se confirma antes de soltar el cerrojo.
                InstallerService.Diferido d = aplicarVerificado(comp, archive);
                d.confirmar();
                return d.manifest;
            } finally {
                ESCRITURA.unlock();
            }
        } finally {
            // Runs on success, on a null return and on any exception, including a failed download.
            InstallerService.cleanup(tmpDir);
        }
    }

    /** Descarga con verificación de sha256 y firma. */
    private static void descargar(AppInfo comp, Artifact art, Path archive) throws Exception {
        // get() blocks until the download finishes, so the archive is complete before it is listed
        // or applied.
        DownloadService.download(art.url, art.sha256, art.signature, archive, null,
                new DownloadService.Telemetry(comp.id, art.version,
                        DownloadService.fileName(art.url))).get();
    }

    /**
     * Aplica un artefacto de componente de forma diferida y lo verifica contra
     * el contenido del 7z, archivo por archivo, tamaño por tamaño. Si la
     * verificación falla, revierte lo aplicado y lanza. Lo usan los dos caminos
     * que escriben componentes ({@link #apply} y {@link Lote#aplicar}).
     */
    static InstallerService.Diferido aplicarVerificado(AppInfo comp, Path archive) throws Exception {
        // Listed before applying, so verification compares against the package's own file names
        // and sizes.
        SevenZipUtil.Contents contenido = SevenZipUtil.listContents(archive);
        InstallerService.Diferido d = InstallerService.applyComponentDeferred(
                archive, comp.id, comp.folderName(), comp.isShared());
        try {
            verificar(comp, d, contenido);
        } catch (Exception e) {
            // The caller never receives a Diferido whose verification failed. It gets the original
            // exception instead.
            d.revertir(); // volver a la versión anterior
            throw e;
        }
        return d;
    }

    /**
     * Lanza si el registro local, el {@code manifest.json} en disco o algún
     * archivo del paquete no coinciden con lo esperado, para que la versión
     * nueva no se confirme a medias.
     *
     * @param d aplicado pendiente de confirmar
     * @param c contenido listado del 7z
     */
    static void verificar(AppInfo comp, InstallerService.Diferido d, SevenZipUtil.Contents c)
            throws IOException {
        List<String> fallas = new ArrayList<>();
        String esperada = d.manifest.version;

        // After the deferred apply, the local registry must already report the new version.
        String registrada = InstallerService.previousVersion(d.appId);
        if (!Objects.equals(registrada, esperada)) {
            fallas.add("registro local en " + registrada
                    + " (se esperaba " + esperada + ")");
        }

        // El manifest.json en disco debe traer la versión esperada.
        try {
            // A manifest.json belonging to another id is not flagged, but an unreadable one is.
            AppManifest enDisco = MAPPER.readValue(
                    d.installDir.resolve("manifest.json").toFile(), AppManifest.class);
            // Sólo si es el manifest del mismo componente.
            if (Objects.equals(enDisco.id, d.manifest.id)
                    && !Objects.equals(enDisco.version, esperada)) {
                fallas.add("manifest.json en " + enDisco.version);
            }
        } catch (Exception e) {
            fallas.add("manifest.json ilegible: " + e.getMessage());
        }

        for (Map.Entry<String, Long> e : c.files().entrySet()) {
            // manifest.json is checked by version above, not by size.
            if (e.getKey().equals("manifest.json")) continue;
            Path f = d.installDir.resolve(e.getKey());
            try {
                // Only sizes are compared. If the package lists "bin/x" at 1024 bytes, then a
                // missing file, a directory or a 1000-byte file at that path each add "bin/x".
                if (!Files.isRegularFile(f) || Files.size(f) != e.getValue()) {
                    fallas.add(e.getKey());
                }
            } catch (IOException io) {
                fallas.add(e.getKey());
            }
        }

        if (!fallas.isEmpty()) {
            // All failures are collected first. With 8 failures the message shows "(8): " followed
            // by the first five names.
            throw new IOException("La verificación de " + comp.name + " " + esperada
                    + " falló (" + fallas.size() + "): "
                    + String.join(", ", fallas.subList(0, Math.min(5, fallas.size()))));
        }
    }

    /**
     * ¿Cubre la JVM del propio ToolBox la dependencia {@code java}? Sólo en mac,
     * cuando el servidor no ofrece instalador y la JVM del ToolBox es 21 o
     * superior.
     */
    static boolean cubiertoPorJvmDelToolbox(AppInfo comp, String os) {
        // feature() is the major number, e.g. 21 for a JVM that reports 21.0.2+13.
        return cubiertoPorJvmDelToolbox(comp, os, Runtime.version().feature());
    }

    static boolean cubiertoPorJvmDelToolbox(AppInfo comp, String os, int jvmDelToolbox) {
        if (comp == null || !comp.isRuntime() || !"java".equals(comp.id) || !"mac".equals(os)) return false;
        // A present installer entry counts even with a blank URL. This then returns false, and the
        // caller reports that there is no version for the OS.
        if (comp.installerFor(os) != null) return false; // el servidor ya decidió: creerle
        if (jvmDelToolbox < 21) return false;

        System.out.println("[DependencyResolver] " + comp.id + ": sin instalador para "
                + os + "; se usa la JVM del ToolBox (" + jvmDelToolbox + ").");
        return true;
    }

    /** Verifica la mínima contra la versión de la JVM del ToolBox; calla si no hay mínima o no es numérica pura. */
    private static void verificarMinimaJvm(AppInfo requirer, AppInfo comp) throws IOException {
        String min = requirer != null ? requirer.minRequerida(comp.id) : null;
        if (min == null || !VersionComparator.isStrictlyNumeric(min)) return;
        // The runtime version is cut at the first '+' or '-', so "21.0.2+13-LTS" becomes "21.0.2".
        // A minimum that is not purely numeric is skipped rather than compared.
        verificarMinima(requirer, comp, Runtime.version().toString().split("[+-]")[0]);
    }

    /**
     * Si el requisito con versión mínima para esta dependencia no queda
     * satisfecho, la acción en curso se cancela con el mensaje que ve el usuario.
     *
     * @param requirer el componente/app que exige el requisito; nullable (sin requirer no hay mínima)
     * @param comp la dependencia recién instalada/actualizada
     * @param version la versión que quedó instalada; {@code null} = no está instalada
     */
    static void verificarMinima(AppInfo requirer, AppInfo comp, String version) throws IOException {
        String min = requirer != null ? requirer.minRequerida(comp.id) : null;
        if (min == null) return; // requisito sin versión mínima
        // Fails when min is newer than the installed version. For example, min "21.0.3" with
        // "21.0.2" throws, and a null version always throws. requirer is non-null once min is
        // non-null, so the message can use it.
        if (version != null && !VersionComparator.isNewer(min, version)) return; // cumplido
        throw new IOException((requirer.name != null ? requirer.name : requirer.id)
                + " necesita " + (comp.name != null ? comp.name : comp.id)
                + " " + min + " o superior; "
                + (version == null ? "no está instalado" : "queda en " + version)
                + " y el servidor no ofrece una versión que lo alcance.");
    }

    /**
     * A diferencia de {@link #ensure}, no modifica nada: descarga los artefactos
     * pendientes de las dependencias y calcula qué archivos tocaría cada uno.
     * Si algo falla, el {@link Lote} se cierra (lo que también borra sus temporales)
     * y se lanza.
     *
     * @return el lote listo para aplicar
     */
    public Lote prepararPendientes(AppInfo app, Consumer<String> status) throws Exception {
        Lote lote = new Lote();
        if (app == null || app.requires == null || app.requires.isEmpty()) return lote;
        try {
            // Catálogo del servidor si hay sesión; si no, el de prueba.
            List<AppInfo> catalogo = AuthService.isLoggedIn()
                    ? registry.loadFromServer() : registry.loadFromMock();
            // A later catalog entry with the same id replaces an earlier one. Entries without an
            // id are dropped.
            Map<String, AppInfo> porId = new HashMap<>();
            for (AppInfo a : catalogo) if (a != null && a.id != null) porId.put(a.id, a);
            Set<String> visited = new HashSet<>();
            for (String id : app.requires) pendiente(app, id, porId, visited, lote, status);
        } catch (Exception e) {
            lote.close(); // borra lo ya descargado
            throw e;
        }
        return lote;
    }

    /** {@link #ensureOne}, pero sólo prepara */
    private void pendiente(AppInfo requirer, String id, Map<String, AppInfo> porId,
                           Set<String> visited, Lote lote, Consumer<String> status) throws Exception {
        if (id == null || id.isBlank() || !visited.add(id)) return;
        AppInfo comp = porId.get(id);
        if (comp == null) {
            throw new IOException("Componente requerido no está en el catálogo: " + id);
        }
        if (comp.requires != null) {
            for (String sub : comp.requires) pendiente(comp, sub, porId, visited, lote, status);
        }

        String os = PlatformUtil.osKey();
        Artifact art;
        if (!comp.isInstalled()) {
            art = comp.installerFor(os);
        } else if (comp.hasComponentUpdate(os)) {
            art = comp.isLibs() ? comp.update : comp.installerFor(os);
        } else {
            art = null; // ya instalado y al día
        }
        if (art == null || art.url == null || art.url.isBlank()) {
            // The ToolBox JVM only stands in for a missing component, never for an installed one.
            if (!comp.isInstalled() && cubiertoPorJvmDelToolbox(comp, os)) {
                verificarMinimaJvm(requirer, comp);      // lo toma la JVM del ToolBox
                return;
            }
            if (!comp.isInstalled()) {
                throw new IOException("El componente " + comp.id + " aún no tiene versión para " + os + ".");
            }
            // An installed, up-to-date component is still held to the requirer's minimum, using
            // the version already installed.
            verificarMinima(requirer, comp, comp.installedVersion);
            return;
        }

        // The folder is created only once something needs downloading, and close skips cleanup
        // while it is null. Its prefix is also on DiskCleanup's sweep list.
        if (lote.tmpDir == null) lote.tmpDir = Files.createTempDirectory("asistec-deps-");
        if (status != null) status.accept("Descargando " + comp.name + "…");
        Path archivo = lote.tmpDir.resolve(comp.id + ".7z");
        descargar(comp, art, archivo);

        SevenZipUtil.Contents c = SevenZipUtil.listContents(archivo);
        // Without manifest.json the package version cannot be known, so the package is rejected
        // before it is queued.
        if (c.manifest() == null) {
            throw new IOException("El paquete de " + comp.name + " no trae manifest.json");
        }
        AppManifest m = MAPPER.readValue(c.manifest(), AppManifest.class);
        // The minimum is checked against the package's own manifest before anything is written. An
        // insufficient package fails the whole batch while the disk is still untouched.
        verificarMinima(requirer, comp, m.version);
        // Sub-dependencies recurse before this add, so pendientes lists every dependency ahead of
        // its dependents, and aplicar applies them in that order.
        lote.pendientes.add(new Lote.Pendiente(comp, archivo, m.version, destinos(comp, archivo, c, m)));
    }

    /**
     * Los archivos existentes que el componente sobrescribiría (los que no son
     * idénticos en disco) más los que retiraría, como rutas absolutas.
     *
     * @param c el listado ya hecho por {@link #pendiente}
     */
    private static List<Path> destinos(AppInfo comp, Path archivo, SevenZipUtil.Contents c,
                                       AppManifest m) throws IOException {
        // An installed component is compared in its installed folder. A new one is compared in the
        // folder it would get under the shared or apps base.
        Path dir = comp.isInstalled()
                ? InstallerService.installedDir(comp.id)
                : (comp.isShared() ? PlatformUtil.getSharedBaseDir() : PlatformUtil.getAppsBaseDir()).resolve(comp.folderName());
        // If the target folder does not exist yet, no file counts as identical.
        Set<String> iguales = Files.isDirectory(dir)
                ? SevenZipUtil.identicosEnDisco(archivo, dir) : Set.of();
        List<Path> out = new ArrayList<>();
        for (String rel : c.files().keySet()) {
            Path t = dir.resolve(rel);
            // Only files already on disk are listed. Files the package adds for the first time
            // overwrite nothing.
            if (Files.isRegularFile(t) && !iguales.contains(rel)) out.add(t);
        }
        out.addAll(InstallerService.removalTargets(dir, m));
        return out;
    }

    /** Lo preparado por {@link DependencyResolver#prepararPendientes}, listo para aplicarse todo junto o botarse. */
    public static final class Lote implements AutoCloseable {

        /** @param version la del manifest del paquete, no necesariamente la del catálogo */
        record Pendiente(AppInfo comp, Path archivo, String version, List<Path> destinos) {}

        private final List<Pendiente> pendientes = new ArrayList<>();
        private final List<InstallerService.Diferido> aplicados = new ArrayList<>();
        /** Carpeta temporal con los paquetes descargados del lote. */
        private Path tmpDir;

        public boolean isEmpty() { return pendientes.isEmpty(); }

        /** Todos los archivos que {@link #aplicar} va a tocar, ya resueltos. */
        public List<Path> destinos() {
            List<Path> out = new ArrayList<>();
            for (Pendiente p : pendientes) out.addAll(p.destinos());
            return out;
        }

        /** Los pendientes como "id versión", separados por comas. */
        public String resumen() {
            List<String> r = new ArrayList<>();
            // For example "a 1.2, b 3.0", using the versions from the package manifests.
            for (Pendiente p : pendientes) r.add(p.comp().id + " " + p.version());
            return String.join(", ", r);
        }

        /**
         * Aplica todo el lote bajo el cerrojo. Si uno falla, se revierte lo ya
         * aplicado de este lote en orden inverso, y se lanza.
         *
         * @param status callback de mensajes de progreso (puede ser {@code null})
         */
        public void aplicar(Consumer<String> status) throws Exception {
            if (pendientes.isEmpty()) return;
            // On success the lock stays held after this method returns. The caller must end with
            // confirmar, revertir or close.
            ESCRITURA.lock();
            try {
                for (Pendiente p : pendientes) {
                    if (status != null) status.accept("Actualizando " + p.comp().name + "…");
                    aplicados.add(aplicarVerificado(p.comp(), p.archivo()));
                }
            } catch (Exception e) {
                // Undoes what this batch already applied, newest first, and releases the lock. A
                // failed batch leaves neither partial changes nor a held lock.
                revertir();
                throw e;
            }
            // El cerrojo queda tomado hasta confirmar() o revertir().
        }

        /** Todo aplicado: confirmar cada paso y soltar el cerrojo. */
        public void confirmar() {
            for (InstallerService.Diferido d : aplicados) d.confirmar();
            aplicados.clear();
            soltar();
        }

        /** Volver cada componente aplicado a su versión anterior, en orden inverso, y soltar el cerrojo. */
        public void revertir() {
            // Reverse order undoes a dependent before the dependencies that were applied ahead of
            // it.
            for (int i = aplicados.size() - 1; i >= 0; i--) aplicados.get(i).revertir();
            aplicados.clear();
            soltar();
        }

        private void soltar() {
            // Skips the unlock when close runs after confirmar or revertir already released the
            // lock, or when aplicar never took it. Unlocking a ReentrantLock this thread does not
            // hold throws IllegalMonitorStateException.
            if (ESCRITURA.isHeldByCurrentThread()) ESCRITURA.unlock();
        }

        @Override
        public void close() {
            // After confirmar the applied list is empty, so this reverts nothing. Before aplicar
            // it only deletes the downloads.
            revertir(); // por si se cerró sin decidir
            if (tmpDir != null) InstallerService.cleanup(tmpDir);
        }
    }
}
