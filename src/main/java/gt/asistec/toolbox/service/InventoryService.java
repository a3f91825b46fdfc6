/*
 * Builds this machine's inventory and sends it to the server. reportAsync runs inventario on its
 * own daemon thread. inventario combines the installed_apps rows with UpdateService's
 * pending-update data and adds host name, OS, architecture, description and ToolBox version.
 * reportHeartbeat sends only the host name and version. Both do nothing without a session.
 * Exceptions and responses with status 300 or above are only logged.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.util.PlatformUtil;

import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inventario de este equipo para el portal: el equipo, su SO, su descripción, la versión del
 * ToolBox y las apps instaladas con su actualización pendiente y su última falla. Solo con
 * sesión; un fallo solo se registra.
 */
public final class InventoryService {
    private InventoryService() {}

    /** Reporta el inventario completo en segundo plano. */
    public static void reportAsync() {
        if (!AuthService.isLoggedIn()) return;
        // A separate thread is used because postJson returns the response directly. Being a
        // daemon, it never keeps the JVM alive.
        Thread t = new Thread(() -> {
            try {
                HttpResponse<String> r = ApiService.postJson("/api/inventory", inventario());
                if (r.statusCode() >= 300) System.err.println("[inventario] el servidor respondió " + r.statusCode());
            } catch (Exception e) {
                System.err.println("[inventario] no se pudo reportar: " + e.getMessage());
            }
        }, "inventory-report");
        t.setDaemon(true);
        t.start();
    }

    /** Última conexión de este equipo. */
    public static void reportHeartbeat() {
        if (!AuthService.isLoggedIn()) return;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("device", equipo());
        body.put("toolboxVersion", AppConfig.TOOLBOX_VERSION);
        ApiService.postJsonAsync("/api/inventory/heartbeat", body);
    }

    static Map<String, Object> inventario() throws Exception {
        // get() may return null, which the checks below allow for. In that case every app gets a
        // null pendingVersion and lastError.
        UpdateService updates = UpdateService.get();
        List<Map<String, Object>> apps = new ArrayList<>();
        // Rows are ordered by app_id, so the app list in the report has a stable order.
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "SELECT app_id, app_name, version FROM installed_apps ORDER BY app_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> app = new LinkedHashMap<>();
                app.put("id", rs.getString("app_id"));
                app.put("name", rs.getString("app_name"));
                app.put("version", rs.getString("version"));
                // app_id is read again from the current row to look up that app's pending update.
                UpdateService.Pendiente p = updates != null ? updates.pendiente(rs.getString("app_id")) : null;
                app.put("pendingVersion", p != null ? p.version() : null);
                app.put("lastError", p != null ? p.error() : null);
                apps.add(app);
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("device", equipo());
        body.put("os", PlatformUtil.osKey());
        // osVersion comes straight from the JVM property, while os and arch use PlatformUtil's
        // keys.
        body.put("osVersion", System.getProperty("os.version"));
        body.put("arch", PlatformUtil.archKey());
        body.put("description", AppConfig.deviceDescription());
        body.put("toolboxVersion", AppConfig.TOOLBOX_VERSION);
        body.put("apps", apps);
        return body;
    }

    /** Nombre de este equipo en la red. */
    static String equipo() {
        try {
            // Any lookup failure yields the placeholder name instead of an exception, so the
            // report is still sent.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "desconocido";
        }
    }
}
