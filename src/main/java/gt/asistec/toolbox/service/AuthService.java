package gt.asistec.toolbox.service;

import com.fasterxml.jackson.core.type.TypeReference;

import gt.asistec.toolbox.db.LocalDatabase;

import java.net.http.HttpResponse;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * Sesión de la cuenta AsisTec: token y datos del usuario, guardados en la tabla
 * {@code settings} para que sobrevivan a un reinicio.
 */
public final class AuthService {

    static final String KEY_TOKEN = "session.token";
    static final String KEY_USER = "session.user";

    private AuthService() {}

    public static String token() {
        if (LocalDatabase.get() == null) return null;
        String t = LocalDatabase.getSetting(KEY_TOKEN, null);
        return t == null || t.isBlank() ? null : t;
    }

    public static boolean isLoggedIn() {
        return token() != null;
    }

    /** Datos de la cuenta de la sesión, o null. */
    public static Map<String, Object> user() {
        if (LocalDatabase.get() == null) return null;
        String json = LocalDatabase.getSetting(KEY_USER, null);
        try {
            return json == null ? null : ApiService.MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            return null;
        }
    }

    /** Nombre para mostrar de la cuenta (nombre o email), o null sin sesión. */
    public static String userName() {
        Map<String, Object> u = user();
        if (u == null) return null;
        Object n = u.get("name") != null ? u.get("name") : u.get("email");
        return n != null ? n.toString() : null;
    }

    /** Inicia sesión; devuelve null si entró o el mensaje a mostrar. */
    public static String login(String email, String password) {
        try {
            HttpResponse<String> r = ApiService.postJson("/api/auth/login",
                    Map.of("email", email == null ? "" : email.trim(), "password", password == null ? "" : password));
            if (r.statusCode() != 200) return mensaje(r, "No se pudo iniciar sesión (" + r.statusCode() + ")");
            Map<String, Object> body = ApiService.MAPPER.readValue(r.body(), new TypeReference<Map<String, Object>>() {});
            Object token = body.get("token");
            if (token == null || token.toString().isBlank()) return "El servidor no entregó la sesión.";
            LocalDatabase.setSetting(KEY_TOKEN, token.toString());
            if (body.get("user") instanceof Map<?, ?> u) LocalDatabase.setSetting(KEY_USER, ApiService.MAPPER.writeValueAsString(u));
            return null;
        } catch (Exception e) {
            return "No se pudo conectar con el servidor: " + e.getMessage();
        }
    }

    /** Refresca los datos de la cuenta con los que trae el registry. */
    public static void refreshSession(Map<String, Object> user) {
        if (user == null || !isLoggedIn()) return;
        try {
            LocalDatabase.setSetting(KEY_USER, ApiService.MAPPER.writeValueAsString(user));
        } catch (Exception e) {
            System.err.println("[auth] no se pudo guardar el usuario: " + e.getMessage());
        }
    }

    /** Verifica la contraseña de la cuenta; null = correcta, si no el mensaje a mostrar. */
    public static String verifyPassword(String password) {
        try {
            HttpResponse<String> r = ApiService.postJson("/api/auth/verify", Map.of("password", password == null ? "" : password));
            if (r.statusCode() == 200) return null;
            return mensaje(r, r.statusCode() == 401 ? "Contraseña incorrecta." : "No se pudo verificar (" + r.statusCode() + ")");
        } catch (Exception e) {
            return "No se pudo conectar con el servidor: " + e.getMessage();
        }
    }

    /** Cierra la sesión local. */
    public static void logout() throws SQLException {
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "DELETE FROM settings WHERE key IN (?, ?)")) {
            ps.setString(1, KEY_TOKEN);
            ps.setString(2, KEY_USER);
            ps.executeUpdate();
        }
    }

    /** El {@code error} del cuerpo JSON, o {@code def}. */
    private static String mensaje(HttpResponse<String> r, String def) {
        try {
            Object e = ApiService.MAPPER.readValue(r.body(), Map.class).get("error");
            return e != null ? e.toString() : def;
        } catch (Exception ex) {
            return def;
        }
    }
}
