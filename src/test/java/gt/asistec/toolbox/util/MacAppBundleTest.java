/*
 * Tests how macOS .app bundles are built and removed: the bundle path, executable, Info.plist and
 * identifier derived from a display name and an id; replacement limited to bundles whose
 * Info.plist carries this toolbox's identifier; and the launcher shell script. The first test
 * fakes the MAC platform and restores it in finally. The launcher test really runs the generated
 * script with bash, and the last test checks infoPlist as plain text.
 */
package gt.asistec.toolbox.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MacAppBundleTest {

    @Test
    void createReplacesOnlyItsOwnBundleAndRemoveDeletesIt(@TempDir Path tmp) throws Exception {
        Path apps = tmp.resolve("Applications");
        Path png = Files.writeString(tmp.resolve("icon.png"), "png");
        PlatformUtil.OS antes = PlatformUtil.CURRENT;
        PlatformUtil.CURRENT = PlatformUtil.OS.MAC;
        try {
            Path b = MacAppBundle.create(apps, "Caja: Pro", "caja pro", "2.1", List.of("/bin/true"), tmp, null, png);
            assertEquals(MacAppBundle.pathOf(apps, "Caja: Pro", "caja pro"), b);
            // The colon in "Caja: Pro" becomes a space, so the executable name has two spaces.
            assertTrue(Files.isExecutable(b.resolve("Contents/MacOS/Caja  Pro")));
            String plist = Files.readString(b.resolve("Contents/Info.plist"));
            // The identifier is the gt.asistec.app. prefix plus the id with its space turned into
            // a dash.
            assertTrue(plist.contains("<string>gt.asistec.app.caja-pro</string>"));
            assertFalse(plist.contains("CFBundleIconFile"));   // no sips here: no icon

            Files.writeString(b.resolve("Contents/Resources/viejo.icns"), "x");
            // Creating again returns the same path and replaces the contents, so the stale file is
            // gone and the new version shows.
            assertEquals(b, MacAppBundle.create(apps, "Caja: Pro", "caja pro", "2.2", List.of("/bin/true"), tmp, null, null));
            assertFalse(Files.exists(b.resolve("Contents/Resources/viejo.icns")));
            assertTrue(Files.readString(b.resolve("Contents/Info.plist")).contains("<string>2.2</string>"));

            Path ajena = Files.createDirectories(apps.resolve("Ajena.app/Contents"));
            Files.writeString(ajena.resolve("Info.plist"), "<string>com.otro.ajena</string>");
            // A bundle whose Info.plist holds another identifier is left alone: create throws,
            // remove returns null, and its files stay.
            assertThrows(IOException.class, () -> MacAppBundle.create(apps, "Ajena", "ajena", "1",
                    List.of("/bin/true"), tmp, null, null));
            assertNull(MacAppBundle.remove(apps, "Ajena", "ajena"));
            assertTrue(Files.exists(ajena.resolve("Info.plist")));

            assertEquals(b, MacAppBundle.remove(apps, "Caja: Pro", "caja pro"));
            assertFalse(Files.exists(b));
            // Removing a bundle that no longer exists returns null.
            assertNull(MacAppBundle.remove(apps, "Caja: Pro", "caja pro"));
        } finally {
            PlatformUtil.CURRENT = antes;
        }
    }

    /**
     * Runs the script with bash, merging stderr into stdout, and waits, so the caller can read the
     * output and the exit value.
     */
    static Process lanzar(Path script) throws Exception {
        Process p = new ProcessBuilder("/bin/bash", script.toString()).redirectErrorStream(true).start();
        p.waitFor();
        return p;
    }

    @Test
    void launcherExportsEnvEntersWorkDirAndPassesArgsUntouched(@TempDir Path tmp) throws Exception {
        // Single quotes in the folder name, quotes, $HOME and double quotes in the argument, and
        // an apostrophe and $x in the variable value all check that the script quotes everything,
        // so nothing is expanded or split.
        Path work = Files.createDirectories(tmp.resolve("mi 'carpeta'"));
        String arg = "a 'b' $HOME \"c\"";
        String s = MacAppBundle.launcherScript(Map.of("SALUDO", "it's $x"), work,
                List.of("/bin/sh", "-c", "printf '%s|%s|%s' \"$SALUDO\" \"$PWD\" \"$1\"", "sh", arg));
        Process p = lanzar(Files.writeString(tmp.resolve("run"), s));
        // The variable, the working directory and the argument all come out unchanged.
        assertEquals("it's $x|" + work + "|" + arg, new String(p.getInputStream().readAllBytes()));

        Files.delete(work);
        p = lanzar(tmp.resolve("run"));
        // With the work directory deleted, the script exits with 1.
        assertEquals(1, p.exitValue());
    }

    @Test
    void infoPlistEscapesTextAndDefaultsVersion() {
        // Names with &, < and >, an id with / and a space, a blank version, and the icon flag on.
        String plist = MacAppBundle.infoPlist("A & <B>", "A & <B>", "x/y z", " ", true);
        assertTrue(plist.contains("<string>A &amp; &lt;B&gt;</string>"));
        assertTrue(plist.contains("<string>gt.asistec.app.x-y-z</string>"));
        // A blank version falls back to 1.
        assertTrue(plist.contains("<key>CFBundleVersion</key>\n<string>1</string>"));
        assertTrue(plist.contains("<key>CFBundleIconFile</key>\n<string>icon</string>"));
    }
}
