package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.config.AppConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Cliente JSON del servidor ({@link AppConfig#serverUrl()}). Con sesión, cada llamada lleva
 * {@code Authorization: Bearer <token>}.
 */
public final class ApiService {

    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private ApiService() {}

    public static HttpClient client() { return CLIENT; }

    /** URL absoluta: las relativas ({@code /downloads/...}) se resuelven contra el servidor. */
    public static String resolveUrl(String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) return url;
        return AppConfig.serverUrl() + (url.startsWith("/") ? "" : "/") + url;
    }

    /** Petición hacia {@code path} (relativo al servidor o absoluto) con el token de la sesión. */
    public static HttpRequest.Builder request(String path) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(resolveUrl(path)))
                .timeout(Duration.ofSeconds(30));
        String token = AuthService.token();
        if (token != null) b.header("Authorization", "Bearer " + token);
        return b;
    }

    public static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return CLIENT.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> postJson(String path, Object body) throws IOException, InterruptedException {
        return CLIENT.send(request(path).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> postBytes(String path, byte[] body, String contentType)
            throws IOException, InterruptedException {
        return CLIENT.send(request(path).header("Content-Type", contentType)
                        .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** POST en segundo plano; un fallo solo se registra. */
    public static void postJsonAsync(String path, Object body) {
        Thread t = new Thread(() -> {
            try {
                HttpResponse<String> r = postJson(path, body);
                if (r.statusCode() >= 300) System.err.println("[api] " + path + " → " + r.statusCode());
            } catch (Exception e) {
                System.err.println("[api] " + path + " falló: " + e.getMessage());
            }
        }, "api-post");
        t.setDaemon(true);
        t.start();
    }

    /** Cuerpo JSON de la respuesta como {@code type}; vacío = null. */
    public static <T> T parseBody(HttpResponse<String> response, Class<T> type) throws IOException {
        String body = response.body();
        return body == null || body.isBlank() ? null : MAPPER.readValue(body, type);
    }
}
