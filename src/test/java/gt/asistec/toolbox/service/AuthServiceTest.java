/*
 * Runs login and the server catalog load against a local stub server. A wrong password returns the
 * server's error text and leaves no session; the right one stores the token, which loadFromServer
 * then sends as a Bearer header, and the name in the registry response becomes the user name. A
 * second server answering 401 shows that a rejected token surfaces as SessionExpiredException.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.model.AppInfo;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AuthServiceTest {

    @Test
    void sesionYCatalogoDelServidor() throws Exception {
        TestSupport.isolatedHome();
        // The login route decides by whether the request body contains the quoted word bien, so
        // only that password succeeds.
        try (Servidor s = new Servidor(Map.of(
                "/api/auth/login", b -> new String(b).contains("\"bien\"")
                        ? new Servidor.Respuesta(200, "{\"token\":\"t1\",\"user\":{\"name\":\"Ana\"}}")
                        : new Servidor.Respuesta(401, "{\"error\":\"Contraseña incorrecta\"}"),
                "/api/registry", b -> new Servidor.Respuesta(200, "{\"user\":{\"name\":\"Ana Díaz\"},"
                        + "\"apps\":[{\"id\":\"app-a\",\"name\":\"A\",\"extra\":1}]}")))) {
            assertEquals("Contraseña incorrecta", AuthService.login("ana@x", "mal"));
            assertFalse(AuthService.isLoggedIn());

            assertNull(AuthService.login("ana@x", "bien"));
            List<AppInfo> apps = new AppRegistryService().loadFromServer();
            assertEquals("Bearer t1", s.auth.get("/api/registry"));
            assertEquals("app-a", apps.get(0).id);
            // The registry's fuller name replaces the one returned at login.
            assertEquals("Ana Díaz", AuthService.userName());
        }
        // Un token que el servidor ya no reconoce: 401 → sesión expirada.
        try (Servidor s = new Servidor(Map.of("/api/registry", b -> new Servidor.Respuesta(401, "{}")))) {
            assertThrows(AppRegistryService.SessionExpiredException.class,
                    () -> new AppRegistryService().loadFromServer());
        }
    }
}
