package gt.asistec.toolbox.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PowerShell handed to PowerShellUtil, caught by a fake powershell that copies its -File. */
class ShortcutUtilTest {

    @TempDir Path tmp;

    String powershell(PlatformUtil.OS os, Runnable r) throws Exception {
        Path copia = tmp.resolve("copia.ps1");
        Files.deleteIfExists(copia);
        Path fake = Files.writeString(tmp.resolve("powershell"),
                "#!/bin/sh\nwhile [ \"$1\" != -File ]; do shift; done\ncp \"$2\" '" + copia + "'\n");
        fake.toFile().setExecutable(true);
        PlatformUtil.OS antes = PlatformUtil.CURRENT;
        PlatformUtil.CURRENT = os;
        System.setProperty("asistec.powershell", fake.toString());
        try {
            r.run();
        } finally {
            PlatformUtil.CURRENT = antes;
            System.clearProperty("asistec.powershell");
        }
        return Files.exists(copia) ? Files.readString(copia) : null;
    }

    @Test
    void createsBothShortcutsWithQuotesDoubled() throws Exception {
        String ps = powershell(PlatformUtil.OS.WINDOWS, () -> ShortcutUtil.createWindows("Caja d'Or",
                true, true, "C:/Caja/caja.exe", "--x 'y'", "C:/Caja", null));
        assertTrue(ps.contains("@((Join-Path $progs 'Caja d''Or.lnk'),(Join-Path $desk 'Caja d''Or.lnk'))"), ps);
        assertTrue(ps.contains("$s.TargetPath='C:/Caja/caja.exe';$s.Arguments='--x ''y''';"
                + "$s.WorkingDirectory='C:/Caja';$s.Description='Caja d''Or';$s.Save();"), ps);
        assertFalse(ps.contains("Set-Aumid"), ps);

        ps = powershell(PlatformUtil.OS.WINDOWS, () -> ShortcutUtil.removeWindows("Caja d'Or"));
        assertTrue(ps.contains("@((Join-Path $progs 'Caja d''Or.lnk'),(Join-Path $desk 'Caja d''Or.lnk'))"), ps);
        assertTrue(ps.contains("Remove-Item -LiteralPath $p -Force"), ps);

        // PowerShell también cierra el literal con el apóstrofo tipográfico.
        ps = powershell(PlatformUtil.OS.WINDOWS, () -> ShortcutUtil.removeWindows("Caja d\u2019Or"));
        assertTrue(ps.contains("(Join-Path $progs 'Caja d\u2019\u2019Or.lnk')"), ps);
    }

    @Test
    void mainExecutableGetsItsAumidAndNothingRunsWithoutWindowsOrPlace() throws Exception {
        String ps = powershell(PlatformUtil.OS.WINDOWS, () -> ShortcutUtil.createWindows("Adinsoft",
                false, true, "C:/Adinsoft/ADINSOFT ULTIMATE.EXE", " ", "C:/Adinsoft", "C:/a.ico"));
        assertTrue(ps.contains("@((Join-Path $progs 'Adinsoft.lnk'))"), ps);
        assertTrue(ps.contains("$s.TargetPath='C:/Adinsoft/ADINSOFT ULTIMATE.EXE';$s.WorkingDirectory="), ps);
        assertTrue(ps.contains("$s.IconLocation='C:/a.ico';"), ps);
        assertTrue(ps.contains("-eq 'Adinsoft Ultimate.exe'))"
                + "{[AsisTecAumid]::Set($f.FullName,'AsisTec.AdinsoftUltimate')}"), ps);
        assertTrue(ps.contains("Set-Aumid $desk $false;Set-Aumid $progs $true;"), ps);

        assertNull(powershell(PlatformUtil.OS.WINDOWS,
                () -> ShortcutUtil.createWindows("X", false, false, "C:/x.exe", null, "C:/", null)));
        assertNull(powershell(PlatformUtil.OS.LINUX,
                () -> ShortcutUtil.createWindows("X", true, true, "C:/x.exe", null, "C:/", null)));
    }
}
