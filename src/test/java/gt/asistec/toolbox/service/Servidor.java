/*
 * Runs a single catch-all context, so one lambda handles every path: it records the body and
 * Authorization header per path, then answers with the route's function or with 404 and "{}". The
 * constructor points serverUrl at the chosen port, so services used after it send their requests
 * here. close stops the server without delay.
 */
package gt.asistec.toolbox.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import gt.asistec.toolbox.config.AppConfig;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Servidor HTTP de prueba en 127.0.0.1: cada ruta responde con su función y guarda lo recibido. */
final class Servidor implements AutoCloseable {
    /**
     * The String constructor encodes the body with the platform default charset.
     */
    record Respuesta(int status, byte[] body) {
        Respuesta(int status, String body) { this(status, body.getBytes()); }
    }

    /**
     * Keyed by request path, so a later request to the same path replaces the earlier body;
     * concurrent maps because handlers run on the server's threads while the test reads.
     */
    final Map<String, byte[]> recibido = new ConcurrentHashMap<>();
    /**
     * A missing Authorization header is stored as the text "null" by String.valueOf.
     */
    final Map<String, String> auth = new ConcurrentHashMap<>();
    private final HttpServer http;

    Servidor(Map<String, Function<byte[], Respuesta>> rutas) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", (HttpExchange x) -> {
            String p = x.getRequestURI().getPath();
            byte[] in = x.getRequestBody().readAllBytes();
            recibido.put(p, in);
            auth.put(p, String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
            Respuesta r = rutas.getOrDefault(p, b -> new Respuesta(404, "{}")).apply(in);
            // Length -1 tells HttpExchange that no body follows, which fits the 204 answers;
            // otherwise the exact byte count is sent.
            x.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            x.getResponseBody().write(r.body());
            x.close();
        });
        http.start();
        // Overwrites the configured server URL, so the server must be created before the services
        // under test are called.
        AppConfig.set("serverUrl", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    @Override public void close() { http.stop(0); }
}
