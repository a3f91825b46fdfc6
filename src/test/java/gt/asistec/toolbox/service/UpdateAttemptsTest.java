/*
 * Checks the failure count behind the update circuit breaker, kept per app and per version, and
 * when that count is written to the AppCloseLog file.
 */
package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.util.AppCloseLog;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class UpdateAttemptsTest {

    @Test
    void breakerIsLoggedPerVersionAndASuccessClearsTheCount() throws Exception {
        TestSupport.isolatedHome();
        UpdateAttempts.recordFailure("demo-app", "2.0");
        // One failure writes nothing; the breaker line first appears at the second failure and is
        // written again at the third with the new count.
        assertFalse(Files.exists(AppCloseLog.file()));
        UpdateAttempts.recordFailure("demo-app", "2.0");
        UpdateAttempts.recordFailure("demo-app", "2.0");
        String log = Files.readString(AppCloseLog.file());
        assertTrue(log.contains("[demo-app] circuit breaker ACTIVADO para la v2.0 (2 fallos"), log);
        assertTrue(log.contains("(3 fallos"), log);
        // Counts are per version, so 2.1 starts at zero.
        assertEquals(0, UpdateAttempts.fails("demo-app", "2.1"));

        // A success clears the count, so the next failure counts as 1.
        UpdateAttempts.recordSuccess("demo-app", "2.0");
        assertFalse(UpdateAttempts.blocked("demo-app", "2.0"));
        UpdateAttempts.recordFailure("demo-app", "2.0");
        assertEquals(1, UpdateAttempts.fails("demo-app", "2.0"));

        // A null app id is ignored and never counted.
        UpdateAttempts.recordFailure(null, "2.0");
        assertEquals(0, UpdateAttempts.fails(null, "2.0"));
    }
}
