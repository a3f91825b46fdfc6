/*
 * Checks end to end that the inventory report, the heartbeat and the configuration backup reach a
 * local Servidor carrying the stored token, and that each backup run leaves no temporary files
 * behind. An app is first installed from a generated 7z whose manifest lists, under configPaths,
 * one directory inside the install, one home-relative file and one path that does not exist. Order
 * matters: the first backup runs before any token is stored, so it must fail, and only then are
 * the token and device description set. Each route answers with its own function, and the backup
 * route reads a shared AtomicInteger so the test can switch it from 204 to 500 midway.
 */
package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.JsonNode;
import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.util.PlatformUtil;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

class InventarioYRespaldoTest {

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds in all, because reportAsync and the
     * heartbeat send in the background; the recorded body is parsed as JSON once its path appears.
     */
    static JsonNode esperar(Servidor s, String ruta) throws Exception {
        for (int i = 0; i < 100 && !s.recibido.containsKey(ruta); i++) Thread.sleep(50);
        return ApiService.MAPPER.readTree(s.recibido.get(ruta));
    }

    /**
     * Collects the temp-dir names with the two prefixes the backup may use, so a set taken before
     * a run can be compared with one taken after it.
     */
    static Set<String> temporales() throws IOException {
        try (var l = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return l.map(p -> p.getFileName().toString())
                    .filter(n -> n.startsWith("asistec-plain-") || n.startsWith("asistec-backup-"))
                    .collect(Collectors.toSet());
        }
    }

    @Test
    void inventarioYRespaldoLleganAlServidor() throws Exception {
        Path home = TestSupport.isolatedHome();
        Files.createDirectories(home.resolve(".appb"));
        Files.writeString(home.resolve(".appb/prefs.txt"), "tema=oscuro");
        InstallerService.install(TestSupport.sevenZ(home.resolve("b.7z"), Map.of(
                "manifest.json", TestSupport.manifest("app-b", "1.0",
                        "\"configPaths\":{\"ajustes\":\"conf\",\"prefs\":\"~/.appb/prefs.txt\",\"falta\":\"no/hay\"}"),
                "conf/app.properties", "clave=valor", "bin/app", "x")), "app-b", null, null);
        AtomicInteger estado = new AtomicInteger(204);
        try (Servidor s = new Servidor(Map.of(
                "/api/inventory", b -> new Servidor.Respuesta(204, ""),
                "/api/inventory/heartbeat", b -> new Servidor.Respuesta(204, ""),
                "/api/backups/app-b", b -> new Servidor.Respuesta(estado.get(), "")))) {
            // With no token stored, the backup is refused with a message about the session.
            assertTrue(assertThrows(IOException.class, () -> BackupService.backup("app-b")).getMessage().contains("sesión"));
            LocalDatabase.setSetting(AuthService.KEY_TOKEN, "t1");
            AppConfig.set("deviceDescription", "Caja 2");

            InventoryService.reportAsync();
            JsonNode inv = esperar(s, "/api/inventory");
            assertEquals("Bearer t1", s.auth.get("/api/inventory"));
            assertEquals(PlatformUtil.osKey(), inv.get("os").asText());
            assertEquals("Caja 2", inv.get("description").asText());
            assertEquals(AppConfig.TOOLBOX_VERSION, inv.get("toolboxVersion").asText());
            assertEquals("app-b", inv.at("/apps/0/id").asText());
            assertEquals("1.0", inv.at("/apps/0/version").asText());
            InventoryService.reportHeartbeat();
            // The heartbeat must carry the same device value as the full inventory.
            assertEquals(inv.get("device"), esperar(s, "/api/inventory/heartbeat").get("device"));

            Set<String> antes = temporales();
            BackupService.backup("app-b");
            Map<String, String> zip = new HashMap<>();
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(s.recibido.get("/api/backups/app-b")))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) zip.put(e.getName(), new String(z.readAllBytes()));
            }
            // Entries are named by configPaths key plus file name: "conf" gives
            // ajustes/app.properties and the home file gives prefs/prefs.txt, while "falta" adds
            // nothing and bin/app, not listed, is left out.
            assertEquals(Map.of("ajustes/app.properties", "clave=valor", "prefs/prefs.txt", "tema=oscuro"), zip);
            assertEquals(antes, temporales());

            // El servidor lo rechaza: falla con el estado, y tampoco quedan temporales.
            estado.set(500);
            // The rejected upload surfaces the HTTP status in the exception message.
            assertTrue(assertThrows(IOException.class, () -> BackupService.backup("app-b")).getMessage().contains("500"));
            assertEquals(antes, temporales());

            // Ninguna ruta de configuración existe.
            Files.writeString(InstallerService.installedDir("app-b").resolve("manifest.json"),
                    TestSupport.manifest("app-b", "1.0", "\"configPaths\":{\"falta\":\"no/hay\"}"));
            // When every listed path is missing there is nothing to archive, and the backup
            // throws.
            assertThrows(IOException.class, () -> BackupService.backup("app-b"));
        }
    }
}
