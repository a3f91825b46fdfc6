package gt.asistec.toolbox.service;

import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.util.AppCloseLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Cuantas veces ESTE equipo intentó aplicar cada versión de cada app y fracasó.
 * Es el fusible que rompe el bucle infinito: una versión que ya fracasó
 * {@link #MAX_FAILS} veces en este equipo YA NO se cierra sola.
 *
 * <p>Vive en la BD local de la app, por app+versión.
 */
public final class UpdateAttempts {

    /** Fallos tolerados para una misma versión antes de bloquearla. */
    public static final int MAX_FAILS = 2;

    private UpdateAttempts() {}

    /** Registra un fallo más para esa app+versión. */
    public static void recordFailure(String appId, String version) {
        if (appId == null || version == null) return;
        // Upsert: the first failure inserts fails = 1, and later ones increment it. ON CONFLICT
        // needs a unique key on (app_id, version). excluded.last_at is the timestamp from this
        // call.
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "INSERT INTO update_attempts (app_id, version, fails, last_at) VALUES (?, ?, 1, ?)\n" +
                "ON CONFLICT(app_id, version) DO UPDATE SET fails = fails + 1, last_at = excluded.last_at\n")) {
            ps.setString(1, appId);
            ps.setString(2, version);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("[update] no se pudo registrar el intento fallido: " + e.getMessage());
            // If the write fails, nothing is counted and no breaker message is logged.
            return;
        }
        // Re-reads the count after writing. The breaker message is logged on every failure at or
        // above MAX_FAILS, not only the one that crosses it.
        int f = fails(appId, version);
        if (f >= MAX_FAILS) {
            AppCloseLog.log(appId, "circuit breaker ACTIVADO para la v" + version + " (" + f
                    + " fallos en este equipo): se deja de cerrar la app automáticamente");
        }
    }

    /** El update se aplicó bien: limpia el conteo de esa versión. */
    public static void recordSuccess(String appId, String version) {
        // Null ids are ignored, so no row is removed.
        if (appId == null || version == null) return;
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "DELETE FROM update_attempts WHERE app_id = ? AND version = ?")) {
            ps.setString(1, appId);
            ps.setString(2, version);
            ps.executeUpdate();
        } catch (SQLException ignore) {
            // limpieza best-effort
        }
    }

    /** Fallos registrados para esa app+versión; 0 si no hay registro o la consulta falla. */
    public static int fails(String appId, String version) {
        if (appId == null || version == null) return 0;
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "SELECT fails FROM update_attempts WHERE app_id = ? AND version = ?")) {
            ps.setString(1, appId);
            ps.setString(2, version);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            // Query errors read as 0, so blocked() returns false whenever the database can't be
            // read.
            return 0;
        }
    }

    /** Esta versión ya fracasó {@link #MAX_FAILS} veces en este equipo: queda bloqueada. */
    public static boolean blocked(String appId, String version) {
        // With MAX_FAILS = 2, the second recorded failure of a version blocks it.
        return fails(appId, version) >= MAX_FAILS;
    }
}
