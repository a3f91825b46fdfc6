/*
 * Covers DiskCleanup's sweeps in an isolated home: old temp entries under java.io.tmpdir with the
 * toolbox's own name prefixes, JVM crash logs in the install folder beyond the newest few, cached
 * update packages other than a pending version, and older Java folders once a newer one of the
 * same family works. Temp age is taken from the newest write inside an entry, and the tests place
 * the cutoff between 23 and 25 hours. Retiring a Java folder is refused when the replacement's
 * bin/java exits nonzero or another thread holds DependencyResolver.ESCRITURA, and the JVM running
 * the test is reported as in use.
 */
package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.util.PlatformUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskCleanupTest {

    static final long HORA = 3_600_000L;

    /**
     * Creates the folder and then sets its mtime; callers do this after writing any files inside,
     * because writing a child would bump the folder's mtime again.
     */
    static Path dir(Path p, long mtime) throws Exception {
        Files.createDirectories(p);
        Files.setLastModifiedTime(p, FileTime.fromMillis(mtime));
        return p;
    }

    /** A Java folder whose bin/java exits with {@code code}. */
    static Path jvm(Path home, int code) throws Exception {
        // Writes bin/java as a shell script exiting with code and marks it executable, so running
        // it succeeds only when code is 0.
        Path java = Files.createDirectories(home.resolve("bin")).resolve("java");
        Files.writeString(java, "#!/bin/sh\nexit " + code + "\n");
        java.toFile().setExecutable(true);
        return home;
    }

    static List<String> names(Path d) throws Exception {
        try (Stream<Path> s = Files.list(d)) { return s.map(p -> p.getFileName().toString()).sorted().toList(); }
    }

    @Test
    void barrerSweepsOldTempsCrashLogsAndOldJava() throws Exception {
        Path home = TestSupport.isolatedHome();
        String tmpAntes = System.getProperty("java.io.tmpdir");
        Path tmp = Files.createDirectories(home.resolve("tmp"));
        // Twenty-five hours back, past the age at which temp entries are expected to go.
        long viejo = System.currentTimeMillis() - 25 * HORA;
        dir(tmp.resolve("asistec-dl-1"), viejo);
        dir(tmp.resolve("asistec-dl-2"), System.currentTimeMillis());
        dir(tmp.resolve("otra-cosa"), viejo);
        // Among these, asistec-backup-1.zip and the asistec-plain-1 folder are expected removed
        // while asistec-x.zip stays.
        for (String f : List.of("asistec-backup-1.zip", "asistec-x.zip", "asistec-plain-1/cfg")) {
            Files.createDirectories(tmp.resolve(f).getParent());
            Files.setLastModifiedTime(Files.writeString(tmp.resolve(f), "x"), FileTime.fromMillis(viejo));
        }
        dir(tmp.resolve("asistec-plain-1"), viejo);
        Path install = Files.createDirectories(PlatformUtil.getInstallDir());
        // Seven logs with rising mtimes, alternating hs_err_pid and replay_pid; the sweep is
        // expected to keep the five newest, indexes 2 to 6, and drop 0 and 1.
        for (int i = 0; i < 7; i++) {
            Path log = Files.writeString(install.resolve((i % 2 == 0 ? "hs_err_pid" : "replay_pid") + i + ".log"), "");
            Files.setLastModifiedTime(log, FileTime.fromMillis(viejo + i * 1000));
        }
        Path java = PlatformUtil.getSharedBaseDir().resolve("java");
        jvm(java.resolve("zulu-17.0.9-x"), 0);
        jvm(java.resolve("zulu-21.0.1-x"), 0);
        // A leftover .retirar- folder is expected to be cleared as well.
        Files.createDirectories(java.resolve(".retirar-zulu-11-x/bin"));
        // tmpdir is redirected only around barrer and restored in finally so later tests see the
        // real temp folder.
        System.setProperty("java.io.tmpdir", tmp.toString());
        try {
            DiskCleanup.barrer();
        } finally {
            System.setProperty("java.io.tmpdir", tmpAntes);
        }
        // otra-cosa survives despite its age because it lacks a toolbox prefix; asistec-dl-2 is
        // still fresh.
        assertEquals(List.of("asistec-dl-2", "asistec-x.zip", "otra-cosa"), names(tmp));
        assertEquals(List.of("hs_err_pid2.log", "hs_err_pid4.log", "hs_err_pid6.log",
                "replay_pid3.log", "replay_pid5.log"), names(install));
        // zulu 17 goes in favour of zulu 21 of the same suffix, whose bin/java exits 0.
        assertEquals(List.of("zulu-21.0.1-x"), names(java));
    }

    @Test
    void tempAgeCountsNewestWriteInsideAndOnlyOwnNames(@TempDir Path tmp) throws Exception {
        long ahora = System.currentTimeMillis();
        // The folder's own mtime is 30 hours old but its file was written 2 hours ago, so the
        // newest-write rule keeps it in both sweeps.
        Files.createDirectories(tmp.resolve("toolbox-update-a"));
        Files.setLastModifiedTime(Files.writeString(tmp.resolve("toolbox-update-a/f"), ""),
                FileTime.fromMillis(ahora - 2 * HORA));
        dir(tmp.resolve("toolbox-update-a"), ahora - 30 * HORA);
        dir(tmp.resolve("asistec-dep-b"), ahora - 23 * HORA);
        DiskCleanup.barrerTemporales(tmp, ahora);
        assertEquals(List.of("asistec-dep-b", "toolbox-update-a"), names(tmp));
        // Three hours later asistec-dep-b is 26 hours old and goes, while toolbox-update-a's
        // newest write is only 5 hours old.
        DiskCleanup.barrerTemporales(tmp, ahora + 3 * HORA);
        assertEquals(List.of("toolbox-update-a"), names(tmp));

        assertTrue(DiskCleanup.esArchivoTemporal("asistec-x.ps1"));
        assertFalse(DiskCleanup.esArchivoTemporal("asistec-backup-1.tmp"));
        assertFalse(DiskCleanup.esCarpetaTemporal("asistec-otra"));
    }

    @Test
    void podarCacheKeepsOnlyPendingVersion(@TempDir Path upd) throws Exception {
        // Two versions of a plus a partial download of the pending one, and b with nothing
        // pending.
        for (String f : List.of("a/1.0.7z", "a/2.0.7z", "a/2.0.7z.part", "b/1.0.7z")) {
            Files.createDirectories(upd.resolve(f).getParent());
            Files.writeString(upd.resolve(f), "x");
        }
        // Only a 2.0 is pending, so b's folder goes entirely and a keeps the 2.0 package and its
        // .part.
        DiskCleanup.podarCache(upd, Map.of("a", "2.0"));
        assertEquals(List.of("a"), names(upd));
        assertEquals(List.of("2.0.7z", "2.0.7z.part"), names(upd.resolve("a")));
    }

    @Test
    void oldJavaFamiliesAndWhenRetiringIsRefused(@TempDir Path java) throws Exception {
        for (String n : List.of("jdk-17.0.9", "jdk-17.0.10", "zulu-21.0.1-mac", "zulu-17.0.9-mac",
                "zulu-11.0.1-win", ".retirar-jdk-8")) Files.createDirectories(java.resolve(n));
        // Old-to-new pairs: jdk-17.0.9 with jdk-17.0.10, so 10 ranks above 9 numerically, and zulu
        // 17 with zulu 21 of the same -mac suffix; zulu-11-win has no newer sibling and the
        // .retirar- folder is left out.
        assertEquals(Map.of(java.resolve("jdk-17.0.9"), java.resolve("jdk-17.0.10"),
                        java.resolve("zulu-17.0.9-mac"), java.resolve("zulu-21.0.1-mac")),
                DiskCleanup.javasViejos(java));

        Path viejo = Files.createDirectories(java.resolve("viejo"));
        // A replacement whose java exits 1 is refused, so the old folder stays.
        assertFalse(DiskCleanup.retirar(viejo, jvm(java.resolve("rota"), 1)));
        Path buena = jvm(java.resolve("buena"), 0);
        CountDownLatch tomado = new CountDownLatch(1), fin = new CountDownLatch(1);
        // Holds ESCRITURA on another thread until fin is released; waiting on tomado makes retirar
        // run only after the lock is taken.
        Thread otro = new Thread(() -> {
            DependencyResolver.ESCRITURA.lock();
            tomado.countDown();
            try { fin.await(); } catch (InterruptedException ignored) { }
            DependencyResolver.ESCRITURA.unlock();
        });
        otro.start();
        tomado.await();
        try {
            assertFalse(DiskCleanup.retirar(viejo, buena));
        } finally {
            fin.countDown();
            otro.join();
        }
        // The refusal under the lock left the folder in place; once the lock is released the same
        // call succeeds and deletes it.
        assertTrue(Files.isDirectory(viejo));
        assertTrue(DiskCleanup.retirar(viejo, buena));
        assertFalse(Files.exists(viejo));

        Path propia = Path.of(System.getProperty("java.home"));
        assertTrue(DiskCleanup.enUso(propia));
        String p = propia.toString();
        // Dropping the last character gives a path that shares a string prefix with java.home yet
        // is not in use, so enUso does not match by plain string prefix.
        assertFalse(DiskCleanup.enUso(Path.of(p.substring(0, p.length() - 1))));
    }
}
