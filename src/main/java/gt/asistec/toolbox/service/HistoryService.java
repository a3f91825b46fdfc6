/*
 * Records each action in two independent steps: a local history row written synchronously, then,
 * only with an active session, the same fields posted asynchronously to the server. A database
 * failure is only logged, and the server post still happens.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.db.LocalDatabase;

import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitácora de acciones (instalar, actualizar, posponer…): una fila en la tabla
 * {@code history} y, con sesión, la misma entrada al servidor en segundo plano para el portal.
 */
public final class HistoryService {

    private HistoryService() {}

    public static void record(String appId, String appName, String action, String version,
                              boolean success, String error) {
        // One timestamp serves both the local row and the server post, so the two entries match.
        long now = System.currentTimeMillis();
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "INSERT INTO history (app_id, app_name, action, version, success, error_message, occurred_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, appId);
            // A null app name falls back to the app id in the local row, while the server body
            // keeps the null.
            ps.setString(2, appName != null ? appName : appId);
            ps.setString(3, action);
            ps.setString(4, version);
            // Success is stored as the integer 1 or 0.
            ps.setInt(5, success ? 1 : 0);
            ps.setString(6, error);
            ps.setLong(7, now);
            ps.executeUpdate();
        } catch (Exception e) {
            System.err.println("[history] no se pudo registrar " + action + " de " + appId + ": " + e.getMessage());
        }
        if (AuthService.isLoggedIn()) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("appId", appId);
            body.put("appName", appName);
            body.put("action", action);
            body.put("version", version);
            body.put("success", success);
            body.put("error", error);
            body.put("occurredAt", now);
            ApiService.postJsonAsync("/api/history", body);
        }
    }
}
