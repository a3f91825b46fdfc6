/*
 * Installs the toolbox jar twice from a downloaded file, checking that the copy lands at the fixed
 * install path, that a second install overwrites it, and that the autostart entry appears only
 * when the flag is true. The progress callback collects the step messages, and the final checks
 * cover how the service tells the installed copy and installer mode apart.
 */
package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.PlatformUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SelfInstallServiceTest {

    @Test
    void installCopiesTheJarAndTurnsAutostartOnOnlyWhenAsked() throws Exception {
        Path home = TestSupport.isolatedHome();
        Path src = Files.writeString(home.resolve("descargado.jar"), "jar v1");
        Path desktop = PlatformUtil.getStartupDir().resolve("asistec-toolbox.desktop");

        Path jar = SelfInstallService.install(src, false, s -> {});
        assertEquals(PlatformUtil.getInstallDir().resolve("asistec-toolbox.jar"), jar);
        assertEquals("jar v1", Files.readString(jar));
        // With autostart off, no desktop entry is written.
        assertFalse(Files.exists(desktop));

        Files.writeString(src, "jar v2");
        List<String> pasos = new ArrayList<>();
        SelfInstallService.install(src, true, pasos::add);
        assertEquals("jar v2", Files.readString(jar), "reemplaza la copia anterior");
        // The desktop entry launches the installed copy, not the downloaded file.
        assertTrue(Files.readString(desktop).contains(jar.toString()));
        assertTrue(AppConfig.autoStart());
        // The step list is printed on failure to show which messages were sent.
        assertTrue(pasos.contains("Activando el inicio automático..."), pasos.toString());

        // Desde clases (así corren los tests) no hay modo instalador.
        assertNull(SelfInstallService.runningJar());
        assertFalse(SelfInstallService.isInstallerMode());
        // Only the jar at the install path counts as the installed copy; the download source does
        // not.
        assertTrue(SelfInstallService.isInstalledCopy(jar));
        assertFalse(SelfInstallService.isInstalledCopy(src));
    }
}
