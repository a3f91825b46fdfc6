package gt.asistec.toolbox.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ManifestSecurityTest {

    @Test
    void lasRutasNoSalenDeLaCarpetaYLosArgumentosNoCarganCodigo() {
        Path d = Path.of("/opt/apps/app");
        for (String r : List.of("/etc/passwd", "C:\\x.exe", "../otra/x", "bin/../../x", "..\\x"))
            assertThrows(SecurityException.class, () -> ManifestSecurity.safeResolve(d, r), r);
        assertEquals(d.resolve("bin/run.sh"), ManifestSecurity.safeResolve(d, "lib/../bin/run.sh"));

        assertEquals(List.of(), ManifestSecurity.safeJvmArgs(null));
        assertEquals(List.of("-Xmx512m", "-Dmodo=1", "x.jar"), ManifestSecurity.safeJvmArgs(List.of(
                "-Xmx512m", "-javaagent:a.jar", "-agentlib:jdwp=x", "-agentpath:/a.so", "-Xbootclasspath/a:b",
                "-cp", "c.jar", "--class-path=d.jar", "-Djava.system.class.loader=E", "-jar", "otro.jar",
                "@args", "-Dmodo=1", "x.jar")));
    }
}
