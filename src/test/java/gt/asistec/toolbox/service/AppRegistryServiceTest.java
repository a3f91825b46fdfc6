/*
 * Covers three static helpers of AppRegistryService without any database: filling in a default
 * close policy, choosing between version.txt and the recorded version, and deciding whether an
 * install folder counts as present. Each helper is fed edge inputs such as blank strings, wrong
 * letter case, whitespace-only files and missing files.
 */
package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.model.AppInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppRegistryServiceTest {

    /**
     * Runs rellenarClosePolicy on a fresh AppInfo and returns whatever it left in closePolicy.
     */
    static String policy(String id, String closePolicy) {
        AppInfo a = new AppInfo();
        a.id = id;
        a.closePolicy = closePolicy;
        AppRegistryService.rellenarClosePolicy(a);
        return a.closePolicy;
    }

    @Test
    void selfClosingAppsGetGracefulOnlyWithoutTheirOwnPolicy() {
        assertEquals("graceful", policy("adinsoft", null));
        // A blank policy is treated like a missing one and gets the default.
        assertEquals("graceful", policy("card_manager", " "));
        assertEquals("none", policy("adinsoft", "none"));
        // The id match is case-sensitive: "Adinsoft" gets no default.
        assertNull(policy("Adinsoft", null));
        assertNull(policy("demo-app", null));
    }

    @Test
    void versionTxtWinsOnlyForSelfUpdatingApps(@TempDir Path dir) throws Exception {
        String d = dir.toString();
        Files.writeString(dir.resolve("version.txt"), " 3.1.0\n");
        // Surrounding whitespace is trimmed, so " 3.1.0\n" yields 3.1.0 over the recorded 3.0.
        assertEquals("3.1.0", AppRegistryService.resolveInstalledVersion("orange_server", d, "3.0"));
        // Both the hyphen and underscore spellings of the id read version.txt.
        assertEquals("3.1.0", AppRegistryService.resolveInstalledVersion("orange-server", d, "3.0"));
        assertEquals("3.0", AppRegistryService.resolveInstalledVersion("demo-app", d, "3.0"));
        // A blank directory falls back to the recorded version.
        assertEquals("3.0", AppRegistryService.resolveInstalledVersion("orange_server", " ", "3.0"));
        Files.writeString(dir.resolve("version.txt"), "\n");
        // A file holding only a newline falls back to 3.0, and so does a deleted file below.
        assertEquals("3.0", AppRegistryService.resolveInstalledVersion("orange_server", d, "3.0"));
        Files.delete(dir.resolve("version.txt"));
        assertEquals("3.0", AppRegistryService.resolveInstalledVersion("orange_server", d, "3.0"));
    }

    @Test
    void installFolderCountsAsPresentWithAnyEntryOrWithoutAPath(@TempDir Path dir) throws Exception {
        // A null or empty path counts as present.
        assertTrue(AppRegistryService.carpetaConContenido(null));
        assertTrue(AppRegistryService.carpetaConContenido(""));
        Files.createDirectories(dir.resolve("c/sub"));
        // A folder whose only entry is an empty subfolder still counts as having content.
        assertTrue(AppRegistryService.carpetaConContenido(dir.resolve("c").toString()));
        Path archivo = Files.writeString(dir.resolve("f"), "x");
        // A regular file is never a folder with content.
        assertFalse(AppRegistryService.carpetaConContenido(archivo.toString()));
    }
}
