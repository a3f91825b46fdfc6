/*
 * Checks the autostart entry written for each platform, and that enable and disable persist the
 * autoStart setting. The first test uses the host platform and expects the Linux layout under an
 * isolated home. The second switches PlatformUtil.CURRENT to MAC and WINDOWS and restores it in
 * finally, because that field is shared by every test. AppConfig.load rereads the stored
 * configuration, so the autoStart checks see the persisted value.
 */
package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.PlatformUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartupServiceTest {

    @Test
    void linuxDesktopEntryStartsTheInstalledJarAndDisableRemovesIt() throws Exception {
        Path home = TestSupport.isolatedHome();
        StartupService.enable();
        Path f = home.resolve(".config/autostart/asistec-toolbox.desktop");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Exec passes the java path through desktopArg and quotes the jar path, because the
        // install directory "AsisTec ToolBox" contains a space.
        assertTrue(Files.readString(f).contains("\nExec=" + StartupService.desktopArg(java)
                + " -Xms64m -Xmx256m -XX:+UseSerialGC -jar \"" + home
                + "/.local/share/AsisTec/AsisTec ToolBox/asistec-toolbox.jar\"\n"), Files.readString(f));
        AppConfig.load();
        assertTrue(AppConfig.autoStart());

        StartupService.disable();
        assertFalse(Files.exists(f));
        AppConfig.load();
        assertFalse(AppConfig.autoStart());
    }

    @Test
    void macLaunchAgentAndWindowsStartupEntry() throws Exception {
        Path home = TestSupport.isolatedHome();
        PlatformUtil.OS os = PlatformUtil.CURRENT;
        try {
            PlatformUtil.CURRENT = PlatformUtil.OS.MAC;
            StartupService.enable();
            Path plist = home.resolve("Library/LaunchAgents/gt.asistec.toolbox.plist");
            String p = Files.readString(plist);
            // RunAtLoad true has launchd start the agent as soon as it is loaded at login.
            assertTrue(p.contains("<key>RunAtLoad</key>\n<true/>"), p);
            // Each argument is its own <string> element, so the space in the path needs no
            // quoting.
            assertTrue(p.contains("<string>-Xdock:name=AsisTec ToolBox</string>\n<string>-jar</string>\n<string>"
                    + home + "/Library/Application Support/AsisTec/AsisTec ToolBox/asistec-toolbox.jar</string>"), p);
            StartupService.disable();
            assertFalse(Files.exists(plist));

            PlatformUtil.CURRENT = PlatformUtil.OS.WINDOWS;
            assertEquals("AsisTec ToolBox.vbs", StartupService.entryFile().getFileName().toString());
            // In the VBScript Run call each argument is wrapped in doubled quotes inside the
            // string literal; window style 0 hides the window, and False means the call does not
            // wait for the program to exit.
            assertTrue(StartupService.entry(List.of("C:\\j\\javaw.exe", "-jar", "C:\\A T\\t.jar")).contains(
                    ".Run \"\"\"C:\\j\\javaw.exe\"\" \"\"-jar\"\" \"\"C:\\A T\\t.jar\"\"\", 0, False"));
        } finally {
            PlatformUtil.CURRENT = os;
        }
    }
}
