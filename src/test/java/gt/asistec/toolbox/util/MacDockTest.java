/*
 * Runs the shell script from MacDock.script under bash, with the defaults, PlistBuddy and killall
 * tools replaced by fake scripts named through ASISTEC_ environment variables. The fake Dock store
 * is a text file with one entry per line. export copies it out and import copies it back;
 * PlistBuddy's Print and Delete address a line by the index in the third colon field of their
 * argument; killall logs its arguments to kills.txt. The tests use those two files to tell whether
 * an entry was added or removed and whether the Dock was restarted.
 */
package gt.asistec.toolbox.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Dock script against fake defaults/PlistBuddy/killall over a text "plist": one URL per line. */
class MacDockTest {

    /**
     * JUnit gives each test a fresh directory, so the store and the kill log start out absent.
     */
    @TempDir Path tmp;
    Path dock, kills;
    Map<String, String> env;

    Path fake(String name, String body) throws Exception {
        // Each fake gets STORE set to the Dock text file.
        Path f = Files.writeString(tmp.resolve(name), "#!/bin/bash\nSTORE='" + dock + "'\n" + body);
        f.toFile().setExecutable(true);
        return f;
    }

    @BeforeEach
    void fakes() throws Exception {
        dock = tmp.resolve("dock.txt");
        kills = tmp.resolve("kills.txt");
        // The fake write accepts only -array-add (anything else exits 2), strips the <string> tags
        // and unescapes &lt;, &gt; and &amp; before appending, so the store holds the raw path;
        // the fake Print fails for an index past the last line.
        env = Map.of(
                "ASISTEC_DEFAULTS", fake("defaults", """
                        case "$1" in
                          export) cp "$STORE" "$3" ;;
                          import) cp "$3" "$STORE" ;;
                          write) [ "$4" = -array-add ] || exit 2
                                 printf '%s\\n' "$5" | sed -e 's|.*<string>\\(.*\\)</string>.*|\\1|' \\
                                   -e 's/&lt;/</g; s/&gt;/>/g; s/&amp;/\\&/g' >> "$STORE" ;;
                        esac
                        """).toString(),
                "ASISTEC_PLISTBUDDY", fake("PlistBuddy", """
                        i=$(printf '%s' "$2" | cut -d: -f3)
                        case "$2" in
                          Print*) [ "$i" -lt "$(wc -l < "$3")" ] && sed -n "$((i+1))p" "$3" ;;
                          Delete*) sed -i "$((i+1))d" "$3" ;;
                        esac
                        """).toString(),
                "ASISTEC_KILLALL", fake("killall", "echo \"$@\" >> '" + kills + "'\n").toString());
    }

    /**
     * Returns the script's exit status, with the fakes' variables added to the inherited
     * environment.
     */
    int run(MacDock.Op op, String app) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", MacDock.script(op, app));
        pb.environment().putAll(env);
        return pb.start().waitFor();
    }

    List<String> kills() throws Exception {
        // A missing log means killall never ran.
        return Files.exists(kills) ? Files.readAllLines(kills) : List.of();
    }

    @Test
    void addPinsOnceAndRemoveUnpinsAnEncodedEntry() throws Exception {
        Files.writeString(dock, "file:///Applications/Otra.app/\nfile:///Users/u/Applications/Mi%20Caja.app/\n");
        // The store holds the URL-encoded form with a trailing slash, and ADD with the raw path
        // still finds it, so nothing is restarted.
        run(MacDock.Op.ADD, "/Users/u/Applications/Mi Caja.app");
        assertEquals(List.of(), kills());

        run(MacDock.Op.REMOVE, "/Users/u/Applications/Mi Caja.app");
        // REMOVE deletes only the matching line and restarts the Dock once; a second REMOVE finds
        // nothing and restarts nothing.
        assertEquals(List.of("file:///Applications/Otra.app/"), Files.readAllLines(dock));
        assertEquals(List.of("Dock"), kills());
        run(MacDock.Op.REMOVE, "/Users/u/Applications/Mi Caja.app");
        assertEquals(List.of("Dock"), kills());
    }

    @Test
    void addWritesTheRawPathOfAQuotedNameAndThenKnowsIt() throws Exception {
        Files.writeString(dock, "");
        // The apostrophe, angle brackets and ampersand check the quoting and XML escaping on the
        // way in.
        String app = "/Users/u/Applications/It's <A & B>.app";
        run(MacDock.Op.ADD, app);
        run(MacDock.Op.ADD, app);
        // The second ADD finds the raw path and adds nothing, so there is one line and one
        // restart.
        assertEquals(List.of(app), Files.readAllLines(dock));
        assertEquals(List.of("Dock"), kills());
        // A trailing slash on the path still matches the stored entry.
        run(MacDock.Op.REMOVE, app + "/");
        assertEquals(List.of(), Files.readAllLines(dock));
    }

    @Test
    void failedExportChangesNothing() throws Exception {
        // With no store file, the fake export's cp fails, and the script exits 1 without
        // restarting the Dock.
        assertEquals(1, run(MacDock.Op.ADD, "/Applications/X.app"));
        assertEquals(List.of(), kills());
    }
}
