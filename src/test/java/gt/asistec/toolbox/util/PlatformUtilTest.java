package gt.asistec.toolbox.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import gt.asistec.toolbox.util.PlatformUtil.OS;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlatformUtilTest {

    final OS antes = PlatformUtil.CURRENT;

    @AfterEach
    void restaurar() {
        PlatformUtil.CURRENT = antes;
    }

    @Test
    void foldersAndKeysPerOs() {
        assumeProd();
        Path h = Path.of(System.getProperty("user.home"));
        PlatformUtil.CURRENT = OS.MAC;
        Path soporte = h.resolve("Library/Application Support/AsisTec");
        assertEquals(soporte.resolve("toolbox"), PlatformUtil.getAppDataDir());
        assertEquals(soporte.resolve("AsisTec ToolBox"), PlatformUtil.getInstallDir());
        assertEquals(soporte.resolve("runtime"), PlatformUtil.getSharedBaseDir());
        assertEquals(h.resolve("Library/LaunchAgents"), PlatformUtil.getStartupDir());
        assertEquals("mac", PlatformUtil.osKey());

        PlatformUtil.CURRENT = OS.LINUX;
        assertEquals(h.resolve(".config/asistec/toolbox"), PlatformUtil.getAppDataDir());
        assertEquals(h.resolve(".local/share/AsisTec"), PlatformUtil.getAppsBaseDir());
        assertEquals(h.resolve(".local/share/AsisTec/AsisTec ToolBox"), PlatformUtil.getInstallDir());
        assertEquals("linux", PlatformUtil.platformClassifier());

        PlatformUtil.CURRENT = OS.WINDOWS;
        assertTrue(PlatformUtil.getAppDataDir().endsWith(Path.of("AsisTec", "toolbox")));
        assertTrue(PlatformUtil.getInstallDir().endsWith(Path.of("AsisTec", "AsisTec ToolBox")));
        assertEquals("win", PlatformUtil.platformClassifier());

        PlatformUtil.CURRENT = OS.UNKNOWN;
        assertEquals(h.resolve(".asistec/toolbox"), PlatformUtil.getAppDataDir());
        assertEquals("windows", PlatformUtil.osKey());
    }

    static void assumeProd() {
        assumeFalse(PlatformUtil.isDev(), "dev adds suffixes");
    }

    @Test
    void jvmArgsAddTheDockNameOnlyOnMacAndQuoteForTheShell() {
        assumeProd();
        PlatformUtil.CURRENT = OS.LINUX;
        assertEquals("-Xms64m -Xmx256m -XX:+UseSerialGC", PlatformUtil.toolboxJvmArgsShell());
        PlatformUtil.CURRENT = OS.MAC;
        assertEquals("-Xms64m -Xmx256m -XX:+UseSerialGC '-Xdock:name=AsisTec ToolBox'",
                PlatformUtil.toolboxJvmArgsShell());
        assertEquals("-Xdock:name=AsisTec ToolBox (dev)", PlatformUtil.toolboxJvmArgs(true, true).get(3));
        assertEquals("'it'\\''s' '' a=b", PlatformUtil.shellJoin(List.of("it's", "", "a=b")));
    }
}
