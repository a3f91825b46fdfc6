/*
 * Builds 7z packages on the fly and drives InstallerService through install, update, rollback,
 * uninstall and launch in an isolated home. The first test serves a lib component from a stub
 * catalog so DependencyResolver.ensure fetches it before the app, and a minimum above the served
 * version must stop the app install with nothing left behind. Update tests check that unchanged
 * files keep their timestamps, that remove spares data and config entries, and that a failed write
 * restores files, manifest and recorded version. pkg and dir are also used by
 * AppUpdateExecutorTest.
 */
package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.util.PlatformUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class InstallerServiceTest {

    /** Paquete .7z de {@code id} con su manifest y pares ruta, contenido. */
    static Path pkg(String id, String version, String extra, String... files) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("manifest.json", TestSupport.manifest(id, version, extra));
        // files must hold an even number of entries, read in pairs of path then content.
        for (int i = 0; i < files.length; i += 2) m.put(files[i], files[i + 1]);
        // Each package gets its own temp folder, so packages with the same id never overwrite each
        // other.
        return TestSupport.sevenZ(Files.createTempDirectory("pkg-").resolve(id + ".7z"), m);
    }

    static Path dir(String id) { return PlatformUtil.getAppsBaseDir().resolve(id); }

    /** Como la tienda: primero los componentes requeridos, después la app. */
    static void instalar(AppInfo app, Path file) throws Exception {
        // Dependencies are resolved first, so a failed minimum throws before the app's package is
        // touched.
        new DependencyResolver().ensure(app, false, null);
        InstallerService.install(file, app.id, app.folderName(), app.isShared(), null);
    }

    static Servidor catalogo() throws Exception {
        TestSupport.isolatedHome();
        byte[] lib = Files.readAllBytes(pkg("lib", "1.2.0", null, "lib/x.so", "L"));
        // Catalog with one lib entry whose Linux installer is version 1.2.0 at /downloads/lib.7z,
        // served below from the package built just above.
        String cat = "{\"apps\":[{\"id\":\"lib\",\"name\":\"Lib\",\"type\":\"lib\",\"installers\":"
                + "{\"linux\":{\"version\":\"1.2.0\",\"url\":\"/downloads/lib.7z\"}}}]}";
        Servidor s = new Servidor(Map.of("/api/registry", b -> new Servidor.Respuesta(200, cat),
                "/downloads/lib.7z", b -> new Servidor.Respuesta(200, lib)));
        LocalDatabase.setSetting(AuthService.KEY_TOKEN, "t");
        return s;
    }

    static AppInfo app(String minLib) {
        AppInfo a = new AppInfo();
        a.id = "app";
        a.name = "App";
        a.requires = List.of("lib");
        a.minVersions = Map.of("lib", minLib);
        return a;
    }

    @Test
    void instalaLaAppConSuLibreriaYLaRechazaSiNoAlcanzaLaMinima() throws Exception {
        try (Servidor s = catalogo()) {
            instalar(app("1.2.0"), pkg("app", "1.0", null, "bin/a", "A"));
            assertEquals("L", Files.readString(dir("lib").resolve("lib/x.so")));
            assertEquals("1.2.0", InstallerService.previousVersion("lib"));
            assertEquals("A", Files.readString(dir("app").resolve("bin/a")));
        }
        // catalog() starts a new isolated home, so the second case does not see the lib installed
        // by the first.
        try (Servidor s = catalogo()) {
            IOException e = assertThrows(IOException.class,
                    () -> instalar(app("1.3.0"), pkg("app", "1.0", null, "bin/a", "A")));
            // The message names the unmet minimum 1.3.0, since the served lib is only 1.2.0.
            assertTrue(e.getMessage().contains("1.3.0"), e.getMessage());
            assertFalse(InstallerService.isInstalled("app"));
            assertFalse(Files.exists(dir("app")));
        }
    }

    @Test
    void actualizaSinTocarLoIgualNiLosDatosYAplicaRemove() throws Exception {
        TestSupport.isolatedHome();
        String extra = "\"configPaths\":{\"ajustes\":\"datos\"}";
        InstallerService.install(pkg("app", "1.0", extra, "bin/a", "A1", "lib/igual.jar", "S",
                "viejo.txt", "v", "var/db", "d", "config/c.ini", "c", "datos/u.ini", "u"), "app", null, null);
        Path d = dir("app");
        // A timestamp far in the past; identical content in the update must leave it untouched.
        FileTime antes = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(d.resolve("lib/igual.jar"), antes);

        // remove lists a file, a recursive glob and single-level globs over config and the
        // configPaths folder datos; of these only viejo.txt is expected gone.
        InstallerService.applyUpdate(pkg("app", "2.0", extra + ",\"remove\":[\"viejo.txt\",\"var/**\",\"config/*\",\"datos/*\"]",
                "bin/a", "A2", "lib/igual.jar", "S"), "app", null, null);
        assertEquals("A2", Files.readString(d.resolve("bin/a")));
        assertEquals(antes, Files.getLastModifiedTime(d.resolve("lib/igual.jar")));
        assertFalse(Files.exists(d.resolve("viejo.txt")));
        for (String f : List.of("var/db", "config/c.ini", "datos/u.ini")) assertTrue(Files.exists(d.resolve(f)), f);
        assertEquals("2.0", InstallerService.previousVersion("app"));
        assertEquals("2.0", InstallerService.loadManifest("app").version);
    }

    @Test
    void unaActualizacionQueFallaAlEscribirSeRevierte() throws Exception {
        TestSupport.isolatedHome();
        InstallerService.install(pkg("app", "1.0", null, "bin/a", "A1", "plug/x/k", "K"), "app", null, null);
        // "plug/x" es una carpeta con contenido en disco: copiar un archivo encima falla.
        assertThrows(FileInUseException.class, () -> InstallerService.applyUpdate(
                pkg("app", "2.0", null, "bin/a", "A2", "nuevo.txt", "n", "plug/x", "X"), "app", null, null));
        Path d = dir("app");
        assertEquals("A1", Files.readString(d.resolve("bin/a")));
        assertEquals("K", Files.readString(d.resolve("plug/x/k")));
        assertFalse(Files.exists(d.resolve("nuevo.txt")));
        assertEquals("1.0", InstallerService.loadManifest("app").version);
        assertEquals("1.0", InstallerService.previousVersion("app"));
        // No backup or staging folder is left beside the app after the rollback.
        try (var l = Files.list(PlatformUtil.getAppsBaseDir())) { assertEquals(List.of(d), l.toList()); }

        // Un componente revertido devuelve también lo que había en la carpeta que quitó su remove.
        InstallerService.install(pkg("lib", "1.0", null, "viejo/a.so", "A"), "lib", null, false, true, null);
        // revertir is called directly on the deferred component update, after its remove dropped
        // the viejo folder.
        InstallerService.applyComponentDeferred(pkg("lib", "2.0", "\"remove\":[\"viejo\"]"), "lib", null, false).revertir();
        assertEquals("A", Files.readString(dir("lib").resolve("viejo/a.so")));
    }

    @Test
    void desinstalarBorraLaCarpetaYElRegistro() throws Exception {
        TestSupport.isolatedHome();
        InstallerService.install(pkg("app", "1.0", null, "bin/a", "A"), "app", null, null);
        // Un componente registrado en la carpeta de su host se da de baja sin tocar al host.
        Path lib = pkg("lib", "1.0", null, "lib/x.so", "L");
        // Registers lib with app as its host folder.
        InstallerService.install(lib, "lib", "app", false, true, null);
        InstallerService.uninstall("lib");
        assertFalse(InstallerService.isInstalled("lib"));
        assertTrue(InstallerService.isInstalled("app"));
        assertEquals("A", Files.readString(dir("app").resolve("bin/a")));

        InstallerService.install(lib, "lib", "app", false, true, null);
        // Removing the host deletes its folder and also drops the component registered inside it.
        InstallerService.uninstall("app");
        assertFalse(Files.exists(dir("app")));
        assertFalse(InstallerService.isInstalled("app"));
        assertFalse(InstallerService.isInstalled("lib"));
    }

    @Test
    void lanzarArrancaElLanzadorDeLinux() throws Exception {
        TestSupport.isolatedHome();
        // The launcher writes 200,000 bytes to stdout and to stderr before the marker, so the
        // marker appears only if both outputs are consumed or redirected.
        AppManifest m = InstallerService.install(pkg("app", "1.0", "\"launch\":{\"linux\":\"bin/run.sh\"}",
                "bin/run.sh", "#!/bin/sh\nyes salida | head -c 200000\nyes error | head -c 200000 >&2\n"
                + "echo ok > \"$ASISTEC_APP_DIR/marca\"\n"), "app", null, null);
        // install is expected to mark the launcher executable.
        assertTrue(Files.isExecutable(dir("app").resolve("bin/run.sh")));
        InstallerService.launch("app", m);
        Path marca = dir("app").resolve("marca");
        // Polls up to about five seconds for a non-empty marker, since the launcher runs on its
        // own after launch returns.
        for (int i = 0; i < 100 && !(Files.exists(marca) && Files.size(marca) > 0); i++) Thread.sleep(50);
        assertEquals("ok\n", Files.readString(marca));
    }
}
