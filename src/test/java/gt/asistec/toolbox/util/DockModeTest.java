/*
 * Tests the startup fuse that hides the macOS Dock icon. A start writes the TRYING marker and
 * hides the icon, a confirmed start lets the next start hide it again, and an unconfirmed start
 * trips the fuse at the next launch. The first test goes through the static entry points on a
 * faked MAC platform. The second drives preparar directly on a temp data directory with a counting
 * Runnable, so each decision and marker file can be checked.
 */
package gt.asistec.toolbox.util;

import static gt.asistec.toolbox.util.DockMode.Decision.*;
import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DockModeTest {

    @Test
    void confirmedStartHidesTheDockAgainNextTime() throws Exception {
        TestSupport.isolatedHome();
        PlatformUtil.OS antes = PlatformUtil.CURRENT;
        PlatformUtil.CURRENT = PlatformUtil.OS.MAC;
        try {
            DockMode.prepararSiCorresponde();
            assertTrue(DockMode.ocultoEnEsteArranque());
            assertTrue(Files.exists(PlatformUtil.getAppDataDir().resolve(DockMode.TRYING)));
            DockMode.confirmarArranque();
            // Cleared so the second start begins with the same system properties as the first.
            System.clearProperty("glass.taskbarApplication");
            DockMode.prepararSiCorresponde();
            assertTrue(DockMode.ocultoEnEsteArranque());
            assertFalse(DockMode.fusibleActivado());
        } finally {
            PlatformUtil.CURRENT = antes;
            System.clearProperty("glass.taskbarApplication");
        }
    }

    @Test
    void unconfirmedStartTripsTheFuseAndConfigOffRearmsIt(@TempDir Path tmp) throws Exception {
        Path d = tmp.resolve("datos");
        AtomicInteger aplicado = new AtomicInteger();
        Runnable aplicar = aplicado::incrementAndGet;
        // The first start hides the icon and runs aplicar once, and no confirmation follows.
        assertEquals(OCULTAR, DockMode.preparar(d, true, aplicar));
        // TRYING is still there from the unconfirmed start, so the fuse trips and the marker is
        // removed.
        assertEquals(FUSIBLE_ACTIVADO, DockMode.preparar(d, true, aplicar));
        assertFalse(Files.exists(d.resolve(DockMode.TRYING)));
        // Later starts stay NORMAL because of the DISABLED marker; aplicar ran only on the first
        // start, so the count is 1.
        assertEquals(NORMAL, DockMode.preparar(d, true, aplicar));
        assertTrue(Files.exists(d.resolve(DockMode.DISABLED)));
        assertEquals(1, aplicado.get());

        // A value with surrounding spaces and upper case still reads as false: hiding is off and
        // DISABLED is removed.
        Files.writeString(d.resolve("config.properties"), "ocultarDock = FALSE \n");
        assertEquals(NORMAL, DockMode.preparar(d, true, aplicar));
        assertFalse(Files.exists(d.resolve(DockMode.DISABLED)));
        Files.writeString(d.resolve("config.properties"), "ocultarDock=no\n");
        // "no" is not read as false, and with DISABLED gone, hiding resumes.
        assertEquals(OCULTAR, DockMode.preparar(d, true, aplicar));

        // decidir works only on its four flags: with the first flag false, or with all four true,
        // the answer is NORMAL.
        assertEquals(NORMAL, DockMode.decidir(false, true, false, false));
        assertEquals(NORMAL, DockMode.decidir(true, true, true, true));
    }
}
