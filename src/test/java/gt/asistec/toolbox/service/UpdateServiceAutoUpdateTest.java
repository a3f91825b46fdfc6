/*
 * Runs one full update check with autoUpdate off, against a Servidor that serves demo-app 1.1.0,
 * while demo-app 1.0.0 is installed from the stub packages. The tray is an anonymous TrayService
 * that only records notification titles, into a CopyOnWriteArrayList because the check runs off
 * the test thread. checkNow().get() waits for the cycle to finish, and shutdown stops the service
 * before the asserts. The expected outcome is that the package is downloaded and marked ready and
 * the user is told, while the installed version stays 1.0.0.
 */
package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.PlatformUtil;

import java.awt.TrayIcon;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class UpdateServiceAutoUpdateTest {

    @Test
    void withAutoUpdateOffTheCheckDownloadsAndListsButLeavesTheAppAlone() throws Exception {
        TestSupport.isolatedHome();
        InstallerService.install(Path.of("stubs/packages/demo-app-1.0.0.7z"), "demo-app", null, null);
        byte[] update = Files.readAllBytes(Path.of("stubs/packages/demo-app-1.1.0.7z"));
        List<String> avisos = new CopyOnWriteArrayList<>();
        TrayService tray = new TrayService(null) {
            @Override
            public void showNotification(String title, String message, TrayIcon.MessageType type) {
                avisos.add(title);
            }
        };
        try (Servidor s = new Servidor(Map.of("/downloads/demo-app-1.1.0.7z", b -> new Servidor.Respuesta(200, update)))) {
            AppConfig.set("autoUpdate", false);
            UpdateService us = new UpdateService();
            us.start(tray);
            us.checkNow().get();
            us.shutdown();

            // Downloads are kept under updates/<app>/<version>.7z in the app data directory.
            assertTrue(Files.exists(PlatformUtil.getAppDataDir().resolve("updates/demo-app/1.1.0.7z")));
            assertTrue(us.isUpdateReady("demo-app"));
            // Sin error anotado: el ciclo no pasó a instalar ni a preguntar.
            assertEquals(new UpdateService.Pendiente("1.1.0", null), us.pendiente("demo-app"));
            assertTrue(avisos.contains("Actualización lista"), avisos.toString());
            // The installed manifest still reports 1.0.0.
            assertEquals("1.0.0", InstallerService.loadManifest("demo-app").version);
        }
    }
}
