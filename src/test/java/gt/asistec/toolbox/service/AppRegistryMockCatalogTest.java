/*
 * Seeds installed_apps rows in an isolated home and checks that loadFromMock merges them into the
 * mock catalog entries. An app keeps its recorded version even when its folder is missing, while a
 * component whose folder exists but is empty is reported as not installed until a file appears in
 * it.
 */
package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.model.AppInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.Test;

class AppRegistryMockCatalogTest {

    /**
     * INSERT OR REPLACE lets a repeated id overwrite its row; the id fills both of the first two
     * columns and the fifth is a literal 0.
     */
    private static void row(String id, String version, Path dir) throws Exception {
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "INSERT OR REPLACE INTO installed_apps VALUES (?, ?, ?, ?, 0)")) {
            ps.setString(1, id);
            ps.setString(2, id);
            ps.setString(3, version);
            ps.setString(4, dir.toString());
            ps.executeUpdate();
        }
    }

    private static AppInfo find(List<AppInfo> apps, String id) {
        // orElseThrow fails the test with NoSuchElementException if the loaded catalog lacks the
        // id.
        return apps.stream().filter(a -> id.equals(a.id)).findFirst().orElseThrow();
    }

    @Test
    void mockCatalogIsEnrichedWithTheLocalInstallations() throws Exception {
        Path home = TestSupport.isolatedHome();
        Path libDir = Files.createDirectories(home.resolve("lib-vacia"));
        row("demo-app", "1.0.0", home.resolve("no-existe"));
        row("demo-lib", "1.2.0", libDir);

        List<AppInfo> apps = new AppRegistryService().loadFromMock();
        AppInfo app = find(apps, "demo-app");
        AppInfo lib = find(apps, "demo-lib");
        // Las apps conservan su registro aunque falte la carpeta; el componente vacío es huérfano.
        assertEquals("1.0.0", app.installedVersion);
        assertTrue(app.hasUpdate());
        assertEquals("1.2.0", app.minRequerida("demo-lib"));
        assertTrue(app.autoCloseAllowed());
        assertNull(lib.installedVersion);

        // A single file is enough for the folder to count as having content, so the recorded 1.2.0
        // shows on the next load.
        Files.writeString(libDir.resolve("demo-lib.txt"), "x");
        assertEquals("1.2.0", find(new AppRegistryService().loadFromMock(), "demo-lib").installedVersion);
    }
}
