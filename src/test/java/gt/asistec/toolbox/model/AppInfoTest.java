/*
 * Tests AppInfo rules after Jackson parsing. Automatic close is allowed with a graceful close
 * policy until a version has failed twice. Updates are offered only over an older installed
 * version: utilities update from their update entry, runtimes from their installers entry for the
 * OS.
 */
package gt.asistec.toolbox.model;

import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.service.UpdateAttempts;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class AppInfoTest {

    private static AppInfo parse(String json) throws Exception {
        return new ObjectMapper().readValue(json, AppInfo.class);
    }

    @Test
    void twoRecordedFailuresOfAVersionStopTheAutomaticClose() throws Exception {
        TestSupport.isolatedHome();
        AppInfo app = parse("{\"id\":\"demo-app\",\"closePolicy\":\"graceful\",\"update\":{\"version\":\"1.1.0\"}}");
        assertTrue(app.autoCloseAllowed());

        UpdateAttempts.recordFailure("demo-app", "1.1.0");
        // One failure does not block the version; the second one does.
        assertFalse(UpdateAttempts.blocked("demo-app", "1.1.0"));
        UpdateAttempts.recordFailure("demo-app", "1.1.0");
        // Lo que hace UpdateService con una versión bloqueada.
        app.closeBlockedLocally = UpdateAttempts.blocked("demo-app", app.update.version);
        assertFalse(app.autoCloseAllowed());

        assertFalse(parse("{\"id\":\"x\"}").autoCloseAllowed());
        assertFalse(parse("{\"id\":\"x\",\"closePolicy\":\"none\"}").autoCloseAllowed());
    }

    @Test
    void updatesAreOfferedOnlyOverAnOlderInstalledVersion() throws Exception {
        // The unknown field shows that parsing ignores fields AppInfo doesn't declare.
        AppInfo lib = parse("{\"id\":\"demo-lib\",\"type\":\"lib\",\"unknown\":1,"
                + "\"installers\":{\"linux\":{\"version\":\"2.0\"}},\"update\":{\"version\":\"1.5\"}}");
        assertTrue(lib.isUtility());
        // Nothing is installed yet, so nothing counts as an update.
        assertFalse(lib.hasUpdate());
        lib.installedVersion = "1.4";
        assertTrue(lib.hasUpdate());
        // Una lib se actualiza con su update, no con el instalador.
        assertTrue(lib.hasComponentUpdate("linux"));
        lib.installedVersion = "1.5";
        assertFalse(lib.hasComponentUpdate("linux"));

        AppInfo runtime = parse("{\"id\":\"java\",\"type\":\"runtime\",\"installers\":{\"linux\":{\"version\":\"21\"}}}");
        runtime.installedVersion = "17";
        assertTrue(runtime.hasComponentUpdate("linux"));
        // There's no mac installer entry, so there is nothing to update to on mac.
        assertFalse(runtime.hasComponentUpdate("mac"));
        assertFalse(runtime.isLibs());
    }
}
