/*
 * Exercises the close-before-update flow against a shell script that ignores SIGTERM. The cerrar
 * helper runs closeForUpdate over the app folder with a stub UI whose cancel flag and force answer
 * are fixed per call, so each step picks one branch: nothing running, user cancel, postpone after
 * the grace wait, and forced close. The wait is shortened through the asistec.closeWaitSeconds
 * system property, which is set before the first close call.
 */
package gt.asistec.toolbox.service;

import static gt.asistec.toolbox.service.AppCloseService.CloseOutcome.*;
import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.service.AppCloseService.ForceDecision;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class AppCloseServiceTest {

    static AppCloseService.CloseResult cerrar(Path d, boolean cancelada, ForceDecision decision) {
        return AppCloseService.closeForUpdate("app", "App", d, List.of(d.resolve("terco.sh")),
                new AppCloseService.CloseUi() {
                    public void closing(String n) { }
                    public void countdown(int s) { }
                    public boolean cancelled() { return cancelada; }
                    public ForceDecision askForce(List<String> vivos) {
                        // The stubborn script is expected first in the list of survivors, by file
                        // name rather than full path.
                        assertEquals(List.of("terco.sh"), vivos.subList(0, 1));
                        return decision;
                    }
                });
    }

    @Test
    void unaAppQueNoCierraSePosponeOSeFuerza() throws Exception {
        Path d = TestSupport.isolatedHome().resolve("app");
        Files.createDirectories(d);
        // Ignora el pedido amable de cierre.
        Files.writeString(d.resolve("terco.sh"), "trap '' TERM\nwhile :; do sleep 1; done\n");
        // One second keeps the graceful wait short so the postpone and force paths do not stall
        // the test.
        System.setProperty("asistec.closeWaitSeconds", "1");
        AppCloseService.CloseResult r = cerrar(d, false, ForceDecision.POSTPONE);
        // The script has not been started yet, so nothing runs from the folder and writing is
        // allowed without closing anything.
        assertEquals(NOT_RUNNING, r.outcome());
        assertTrue(r.canWrite());

        Process p = new ProcessBuilder("sh", d.resolve("terco.sh").toString()).start();
        try {
            // Gives the shell time to install its trap; before that, SIGTERM would end it with the
            // default action and askForce would never be reached.
            Thread.sleep(300);
            // A true cancelled() wins even though the UI would answer FORCE.
            r = cerrar(d, true, ForceDecision.FORCE);
            assertEquals(CANCELLED, r.outcome());
            r = cerrar(d, false, ForceDecision.POSTPONE);
            assertEquals(CANCELLED, r.outcome());
            assertFalse(r.canWrite() || r.weClosedIt());
            // A postponed close turned into an aborted update must report itself as postponed.
            assertTrue(new InstallerService.UpdateAbortedException("x", r.outcome()).pospuesto());
            assertTrue(p.isAlive());

            r = cerrar(d, false, ForceDecision.FORCE);
            assertEquals(CLOSED, r.outcome());
            assertTrue(r.canWrite() && r.weClosedIt());
            assertFalse(p.isAlive());
        } finally {
            // The sleep children are killed first so they are not left running after the shell
            // goes.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
    }
}
