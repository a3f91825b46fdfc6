/*
 * Tests self-update in two halves: preparing an update (download, SHA-256 check, relauncher
 * script) and running the relauncher script itself. The first test serves a jar from a local
 * HttpServer and points serverUrl at it, so the relative download URL is fetched from there; a
 * mismatched digest must fail without leaving temp entries, and a correct one yields a
 * ProcessBuilder whose second element is the script. The second test runs a relauncher against a
 * short-lived process and a fake java script, to see that it waits, swaps the jar, starts in the
 * jar's directory and removes the update directory. Both tests clean up only the temp entries that
 * were not there before.
 */
package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.config.AppConfig;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SelfUpdateServiceTest {

    /**
     * Matches temp entries named toolbox-update- or toolbox-relaunch-, the prefixes the update
     * flow uses.
     */
    private static Set<Path> temporales() throws Exception {
        try (Stream<Path> s = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return s.filter(p -> p.getFileName().toString().matches("toolbox-(update|relaunch)-.*"))
                    .collect(Collectors.toSet());
        }
    }

    @Test
    void applyUpdateChecksTheDownloadAndWritesTheRelauncher() throws Exception {
        TestSupport.isolatedHome();
        byte[] jar = "jar 1.0.1".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/downloads/", ex -> {
            ex.sendResponseHeaders(200, jar.length);
            ex.getResponseBody().write(jar);
            ex.close();
        });
        server.start();
        Set<Path> antes = temporales();
        try {
            AppConfig.set("serverUrl", "http://127.0.0.1:" + server.getAddress().getPort());
            String url = "/downloads/asistec-toolbox-1.0.1.jar";
            Exception e = assertThrows(Exception.class,
                    () -> SelfUpdateService.applyUpdate(url, "00".repeat(32), null, "1.0.1", p -> {}));
            assertTrue(e.getMessage().contains("sha256"), e.getMessage());
            assertEquals(antes, temporales(), "un fallo no deja temporales");

            // SHA-256 of the exact served bytes as lowercase hex, which prepare must accept.
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
            List<DownloadService.Progress> avance = new ArrayList<>();
            ProcessBuilder pb = SelfUpdateService.prepare(url, sha, null, "1.0.1", avance::add);
            // Progress callbacks are delivered while the file downloads.
            assertFalse(avance.isEmpty());
            // Element 1 of the command is the script path, so the script text can be checked
            // without running it.
            String script = Files.readString(Path.of(pb.command().get(1)));
            Path installed = SelfInstallService.installedJar();
            // The script loops on kill -0 with this JVM's pid, so it proceeds only after the
            // current process has exited.
            assertTrue(script.contains("while kill -0 " + ProcessHandle.current().pid() + " "), script);
            // The restart uses this JVM's java binary with the heap and GC flags, each argument
            // single-quoted so paths with spaces stay whole.
            assertTrue(script.contains("exec '" + Path.of(System.getProperty("java.home"), "bin", "java")
                    + "' '-Xms64m' '-Xmx256m' '-XX:+UseSerialGC' '-jar' '" + installed + "'\n"), script);
            // The downloaded jar sits in the new toolbox-update- directory as asistec-toolbox.jar.
            Path bajado = temporales().stream().filter(p -> !antes.contains(p)
                    && p.getFileName().toString().startsWith("toolbox-update-")).findFirst().orElseThrow();
            assertArrayEquals(jar, Files.readAllBytes(bajado.resolve("asistec-toolbox.jar")));
        } finally {
            server.stop(0);
            // Removes only what this test created, including the downloaded update, even when an
            // assertion failed.
            for (Path p : temporales()) if (!antes.contains(p)) InstallerService.cleanup(p);
        }
    }

    @Test
    void relauncherWaitsReplacesTheJarAndStartsIt() throws Exception {
        Path home = TestSupport.isolatedHome();
        // The space in the directory name checks quoting of the working directory.
        Path dir = Files.createDirectories(home.resolve("App Dir"));
        Path jar = Files.writeString(dir.resolve("asistec-toolbox.jar"), "viejo");
        Path upd = Files.createTempDirectory("toolbox-update-");
        Path nuevo = Files.writeString(upd.resolve("asistec-toolbox.jar"), "nuevo");
        Path ran = home.resolve("ran.txt");
        // The fake java writes its working directory and the content of its second argument, the
        // jar path after -jar, so the test sees where it ran and which jar it got.
        Path java = Files.writeString(home.resolve("java"), "#!/bin/sh\n{ pwd; cat \"$2\"; } > '" + ran + "'\n");
        java.toFile().setExecutable(true);

        Set<Path> antes = temporales();
        // The relauncher waits on this process's pid, and the process exits after about 2 seconds.
        Process vivo = new ProcessBuilder("sleep", "2").start();
        Process relanzador = SelfUpdateService.relauncher(vivo.pid(), nuevo, jar,
                List.of(java.toString(), "-jar", jar.toString())).start();
        Thread.sleep(500);
        // At 500 ms the sleep is still alive, so the jar must still hold the old content.
        assertEquals("viejo", Files.readString(jar), "espera a que termine el proceso");
        assertEquals(0, relanzador.waitFor());
        assertFalse(vivo.isAlive());
        // The command ran in the jar's directory and read the replaced jar.
        assertEquals(dir + "\nnuevo", Files.readString(ran));
        // The update directory is gone once the new jar is in place.
        assertFalse(Files.exists(upd));
        for (Path p : temporales()) if (!antes.contains(p)) InstallerService.cleanup(p);
    }
}
