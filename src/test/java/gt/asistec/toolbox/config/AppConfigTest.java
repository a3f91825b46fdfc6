/*
 * Tests AppConfig persistence and its loopback check. Defaults are read in a fresh home, changed
 * values survive a save and reload, and only plain http URLs whose host is a loopback address or
 * localhost count as loopback.
 */
package gt.asistec.toolbox.config;

import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;

import org.junit.jupiter.api.Test;

class AppConfigTest {

    @Test
    void valuesSurviveASaveAndAReload() throws Exception {
        TestSupport.isolatedHome();
        assertTrue(AppConfig.autoUpdate());
        assertTrue(AppConfig.hideDock());
        assertTrue(AppConfig.serverUrl().startsWith("https://"));

        AppConfig.set("autoUpdate", false);
        AppConfig.set("ocultarDock", false);
        // Set with a trailing slash; after the reload the assertion expects the value without it.
        AppConfig.set("serverUrl", "http://127.0.0.1:8787/");
        AppConfig.set("deviceDescription", "Caja 2");
        AppConfig.setSnoozedUntil("demo-app", 1234L);
        AppConfig.save();
        AppConfig.load();

        assertFalse(AppConfig.autoUpdate());
        assertFalse(AppConfig.hideDock());
        assertEquals("http://127.0.0.1:8787", AppConfig.serverUrl());
        assertEquals("Caja 2", AppConfig.deviceDescription());
        assertEquals(1234L, AppConfig.snoozedUntil("demo-app"));

        // No save comes before this load, yet zero is expected after reloading.
        AppConfig.setSnoozedUntil("demo-app", 0);
        AppConfig.load();
        assertEquals(0L, AppConfig.snoozedUntil("demo-app"));
    }

    @Test
    void onlyPlainHttpToThisMachineCountsAsLoopback() {
        assertTrue(AppConfig.isLoopbackHttp("http://127.0.0.1:8787"));
        assertTrue(AppConfig.isLoopbackHttp("http://127.9.0.3/api"));
        assertTrue(AppConfig.isLoopbackHttp("http://localhost:1"));
        assertTrue(AppConfig.isLoopbackHttp("http://[::1]:8080"));
        assertFalse(AppConfig.isLoopbackHttp("http://192.168.1.10:8787"));
        // A host that only begins with a loopback address is rejected, and so is https to
        // loopback.
        assertFalse(AppConfig.isLoopbackHttp("http://127.0.0.1.evil.test"));
        assertFalse(AppConfig.isLoopbackHttp("https://127.0.0.1"));
        assertFalse(AppConfig.isLoopbackHttp("no es una url"));
    }
}
