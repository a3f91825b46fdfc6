package gt.asistec.toolbox.db;

import gt.asistec.toolbox.util.PlatformUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base de datos SQLite local en el directorio de datos de la app
 * ({@link PlatformUtil#getAppDataDir()}).
 *
 * <ul>
 *   <li>{@code installed_apps} — inventario de lo instalado por el ToolBox.</li>
 *   <li>{@code settings} — pares clave/valor del estado de la app.</li>
 *   <li>{@code history} — bitácora local de acciones exitosas y fallidas con error.</li>
 *   <li>{@code update_attempts} — intentos fallidos de actualización por versión.</li>
 * </ul>
 */
public class LocalDatabase {

    /**
     * One shared connection for the whole app. It stays null until initialize(), so every other
     * method needs initialize() first.
     */
    private static Connection connection;

    /** Abre la base SQLite local y crea las tablas si no existen. */
    public static void initialize() throws SQLException, IOException {
        Path dir = PlatformUtil.getAppDataDir();
        // SQLite creates the database file but not missing parent directories.
        Files.createDirectories(dir);
        connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("toolbox.db"));
        // Each statement commits on its own; no method here groups writes in a transaction.
        connection.setAutoCommit(true);
        createTables();
    }

    /**
     * IF NOT EXISTS makes this safe on every start, but an existing table is never altered, so new
     * columns do not reach older databases.
     */
    private static void createTables() throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("""
                    CREATE TABLE IF NOT EXISTS installed_apps (
                        app_id       TEXT PRIMARY KEY,
                        app_name     TEXT NOT NULL,
                        version      TEXT NOT NULL,
                        install_path TEXT NOT NULL,
                        installed_at INTEGER NOT NULL
                    )
                """);
            s.execute("""
                    CREATE TABLE IF NOT EXISTS settings (
                        key   TEXT PRIMARY KEY,
                        value TEXT NOT NULL
                    )
                """);
            // version and error_message are nullable: a failed install is recorded without a
            // version, and a success without an error.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS history (
                        id            INTEGER PRIMARY KEY AUTOINCREMENT,
                        app_id        TEXT NOT NULL,
                        app_name      TEXT NOT NULL,
                        action        TEXT NOT NULL,
                        version       TEXT,
                        success       INTEGER NOT NULL,
                        error_message TEXT,
                        occurred_at   INTEGER NOT NULL
                    )
                """);
            // Intentos fallidos de actualización por app y versión.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS update_attempts (
                        app_id   TEXT NOT NULL,
                        version  TEXT NOT NULL,
                        fails    INTEGER NOT NULL,
                        last_at  INTEGER NOT NULL,
                        PRIMARY KEY (app_id, version)
                    )
                """);
        }
    }

    public static Connection get() {
        return connection;
    }

    public static void close() throws SQLException {
        // Safe to call twice. The field keeps the closed connection, so later queries fail.
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }

    /** Lee una preferencia de estado; devuelve {@code defaultValue} si no existe o falla la lectura. */
    public static String getSetting(String key, String defaultValue) {
        // Only SQLException is caught, so a read error looks the same as a missing key.
        try (PreparedStatement ps = connection.prepareStatement("SELECT value FROM settings WHERE key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("value") : defaultValue;
            }
        } catch (SQLException e) {
            return defaultValue;
        }
    }

    /** Graba (o reemplaza) una preferencia de estado. */
    public static void setSetting(String key, String value) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        }
    }
}
