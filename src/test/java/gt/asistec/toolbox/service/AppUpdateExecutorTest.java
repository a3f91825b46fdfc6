/*
 * Installs and launches an app whose launcher script writes its version to a marker file and keeps
 * running, then applies a newer package through AppUpdateExecutor.apply. The test checks the
 * graceful close path end to end: the UI is told the app is closing, no force prompt appears, the
 * old processes are gone, the new version is recorded and the relaunched launcher writes the new
 * marker. The AfterEach hook kills whatever still runs from the app folder so later tests start
 * clean.
 */
package gt.asistec.toolbox.service;

import static gt.asistec.toolbox.service.InstallerServiceTest.dir;
import static gt.asistec.toolbox.service.InstallerServiceTest.pkg;
import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.model.AppInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AppUpdateExecutorTest {

    /**
     * Manifest fragment pointing the Linux launcher at bin/run.sh, shared by both package
     * versions.
     */
    static final String LAUNCH = "\"launch\":{\"linux\":\"bin/run.sh\"}";

    /** Lanzador que anota su versión y queda abierto. */
    static String run(String v) { return "#!/bin/sh\necho " + v + " > corrio\nwhile :; do sleep 1; done\n"; }

    @AfterEach
    void matar() {
        // Los procesos que arrancó el test (lanzadores y sus hijos).
        AppProcessService.procesos(dir("app"), true).forEach(p -> {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        });
    }

    static String esperar(Path f, String v) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, until the file holds exactly the
        // version plus newline; it returns the trimmed content or null, so a timeout shows as a
        // failed equals rather than an exception.
        for (int i = 0; i < 100 && !(Files.exists(f) && Files.readString(f).equals(v + "\n")); i++) Thread.sleep(50);
        return Files.exists(f) ? Files.readString(f).trim() : null;
    }

    @Test
    void actualizarUnaAppAbiertaLaCierraYLaRelanza() throws Exception {
        TestSupport.isolatedHome();
        // Five seconds gives the graceful close room to finish before a force prompt would come
        // up.
        System.setProperty("asistec.closeWaitSeconds", "5");
        InstallerService.launch("app", InstallerService.install(
                pkg("app", "1.0", LAUNCH, "bin/run.sh", run("v1")), "app", null, null));
        Path corrio = dir("app").resolve("corrio");
        assertEquals("v1", esperar(corrio, "v1"));
        List<ProcessHandle> viejos = AppProcessService.procesos(dir("app"), true);
        assertFalse(viejos.isEmpty());

        AppInfo app = new AppInfo();
        app.id = "app";
        app.name = "App";
        app.closePolicy = "graceful";
        // A thread-safe list, since the UI callbacks may arrive from another thread.
        List<String> llamadas = new CopyOnWriteArrayList<>();
        AppCloseService.CloseUi ui = new AppCloseService.CloseUi() {
            public void closing(String n) { llamadas.add("cerrando " + n); }
            public void countdown(int s) { llamadas.add("cuenta"); }
            public boolean cancelled() { return false; }
            public AppCloseService.ForceDecision askForce(List<String> vivos) {
                llamadas.add("forzar?");
                // Answering POSTPONE means that reaching this prompt would abort the update, which
                // the assertions below would catch.
                return AppCloseService.ForceDecision.POSTPONE;
            }
        };
        AppUpdateExecutor.ApplyResult r = AppUpdateExecutor.apply(app, dir("app"),
                pkg("app", "2.0", LAUNCH, "bin/run.sh", run("v2")), ui, null);

        assertTrue(r.weClosedIt());
        assertEquals("cerrando App", llamadas.get(0));
        // The launcher has no SIGTERM trap, so the graceful close alone is expected to end it.
        assertFalse(llamadas.contains("forzar?"));
        assertTrue(viejos.stream().noneMatch(ProcessHandle::isAlive));
        // After the update previousVersion reports the newly recorded 2.0.
        assertEquals("2.0", InstallerService.previousVersion("app"));
        assertEquals("v2", esperar(corrio, "v2"));
        assertTrue(AppProcessService.isRunningDeep(dir("app")));
    }
}
