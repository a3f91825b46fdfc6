/*
 * Calls the private remindIfPending by reflection to check that it notifies only while
 * pendingCount is above zero. The tray field is also set by reflection, because start is never
 * called. The pending count is an AtomicInteger that the test sets directly between calls.
 */
package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.TrayIcon;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class UpdateServiceReminderTest {

    @Test
    void remindsOnlyWhileUpdatesArePending() throws Exception {
        List<String> avisos = new ArrayList<>();
        TrayService tray = new TrayService(null) {
            @Override
            public void showNotification(String title, String message, TrayIcon.MessageType type) {
                avisos.add(message);
            }
        };
        UpdateService us = new UpdateService();
        var f = UpdateService.class.getDeclaredField("trayService");
        f.setAccessible(true);
        f.set(us, tray);
        var pending = UpdateService.class.getDeclaredField("pendingCount");
        pending.setAccessible(true);
        var remind = UpdateService.class.getDeclaredMethod("remindIfPending");
        remind.setAccessible(true);

        remind.invoke(us);
        // With the count at its initial zero, nothing is shown.
        assertEquals(List.of(), avisos);
        ((AtomicInteger) pending.get(us)).set(2);
        remind.invoke(us);
        assertEquals(1, avisos.size());
        // The message begins with the number of pending apps.
        assertTrue(avisos.get(0).startsWith("2 aplicación(es) esperando"));
        ((AtomicInteger) pending.get(us)).set(0);
        remind.invoke(us);
        // Back at zero, no new notice is added.
        assertEquals(1, avisos.size());
        us.shutdown();
    }
}
