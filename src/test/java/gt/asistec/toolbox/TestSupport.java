/*
 * Test helpers that isolate global state and build packages. isolatedHome moves user.home to a new
 * temp folder and restarts the local database and config there. sevenZ writes a .7z archive from
 * in-memory entries. manifest builds a minimal manifest JSON string with the id doubling as the
 * name.
 */
package gt.asistec.toolbox;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

/** Helpers shared by the tests: an isolated home folder and .7z packages. */
public final class TestSupport {

    private TestSupport() {}

    /** Points user.home at a fresh temp folder, reloads the config and opens a new local database there. */
    public static Path isolatedHome() throws Exception {
        Path home = Files.createTempDirectory("toolbox-home-");
        System.setProperty("user.home", home.toString());
        // close, initialize and load all run after user.home is changed, so anything they resolve
        // from it at that point sees the new folder.
        LocalDatabase.close();
        LocalDatabase.initialize();
        AppConfig.load();
        return home;
    }

    /** Writes a .7z holding the given entries (name → String or byte[]). */
    public static Path sevenZ(Path out, Map<String, ?> entries) throws IOException {
        Files.createDirectories(out.toAbsolutePath().getParent());
        try (SevenZOutputFile z = new SevenZOutputFile(out.toFile())) {
            for (Map.Entry<String, ?> e : entries.entrySet()) {
                // byte[] values are written as they are; anything else goes through String.valueOf
                // and UTF-8, so a null value becomes the text "null".
                byte[] data = e.getValue() instanceof byte[] b ? b
                        : String.valueOf(e.getValue()).getBytes(StandardCharsets.UTF_8);
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(e.getKey());
                entry.setSize(data.length);
                z.putArchiveEntry(entry);
                z.write(data);
                z.closeArchiveEntry();
            }
        }
        return out;
    }

    /** A manifest.json body. */
    public static String manifest(String id, String version, String extraJson) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"version\":\"" + version + "\""
                + (extraJson == null || extraJson.isBlank() ? "" : "," + extraJson) + "}";
    }
}
