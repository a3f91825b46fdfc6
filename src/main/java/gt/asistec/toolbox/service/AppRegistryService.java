package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.Registry;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Obtiene el registry del servidor (o del mock), enriquecido con la versión instalada
 * (desde la BD local).
 */
public class AppRegistryService {

    /**
     * One mapper serves every parse in this class. Jackson's ObjectMapper can be shared across
     * threads once it is configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public List<AppInfo> loadFromServer() throws Exception {
        HttpResponse<String> response = ApiService.get("/api/registry");
        // A 401 gets its own exception type so callers can tell an expired session apart from
        // other server errors. It must be checked before the generic non-200 test.
        if (response.statusCode() == 401) {
            throw new SessionExpiredException("Sesión expirada. Inicie sesión nuevamente.");
        }
        if (response.statusCode() != 200) {
            throw new Exception("Error al obtener registro del servidor (" + response.statusCode() + ")");
        }
        Registry registry = mapper.readValue(response.body(), Registry.class);
        // Refrescar datos de usuario en sesión si los trae el registry.
        if (registry.user != null) {
            AuthService.refreshSession(registry.user);
        }
        enrich(registry.apps);
        return registry.apps;
    }

    /**
     * Datos FRESCOS de UNA app por su id. Reutiliza la misma carga completa del registro
     * (servidor con sesión, mock sin ella) y busca la app por id.
     *
     * @return la AppInfo fresca, o null si la app ya no figura en el registro.
     */
    public AppInfo loadAppFresh(String appId) throws Exception {
        // This reloads the whole registry, not a single entry. It uses the server when a session
        // exists and the mock otherwise. Each call also queries the local DB again.
        List<AppInfo> apps = AuthService.isLoggedIn() ? loadFromServer() : loadFromMock();
        for (AppInfo a : apps) {
            // A null appId never matches, so the method returns null.
            if (appId != null && appId.equals(a.id)) return a;
        }
        return null;
    }

    public List<AppInfo> loadFromMock() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/gt/asistec/toolbox/mock/registry.json")) {
            // getResourceAsStream returns null, not an exception, when the resource is absent.
            if (in == null) throw new IllegalStateException("registry.json mock no encontrado");
            Registry registry = mapper.readValue(in, Registry.class);
            enrich(registry.apps);
            return registry.apps;
        }
    }

    private record Installed(String version, String installPath) {}

    /**
     * This updates the AppInfo objects in place. The installed-apps table is read once for the
     * whole list.
     */
    private void enrich(List<AppInfo> apps) {
        Map<String, Installed> installed = loadInstalled();
        for (AppInfo app : apps) {
            // The toolbox reports its own running version, even if the table has a row for it.
            if ("asistec-toolbox".equals(app.id)) {
                app.installedVersion = AppConfig.TOOLBOX_VERSION;
            } else {
                Installed row = installed.get(app.id);
                if (row != null) {
                    // For self-updating apps, version.txt in the install folder can replace the DB
                    // version.
                    app.installedVersion = reconcile(app.id, row);
                    // Componente (lib/runtime) con registro pero SIN archivos = huérfano: se trata
                    // como NO instalado para que se vuelva a descargar. Las APPS quedan exentas.
                    if (app.isUtility() && !carpetaConContenido(row.installPath)) {
                        System.err.println("[registry] componente " + app.id
                                + " figura instalado pero su carpeta falta o está vacía ("
                                + row.installPath + "): se tratará como no instalado.");
                        app.installedVersion = null;
                    }
                }
            }
            // OR con el `selfUpdates` PROPIO que ya venga del registry.
            app.selfUpdates = app.selfUpdates || isSelfUpdating(app.id);

            // This runs for every app, installed or not, after the version fields are set.
            rellenarClosePolicy(app);
        }
    }

    /**
     * Rellena {@link AppInfo#closePolicy} desde la lista de apps que se cierran solas, SOLO si la
     * app NO declara su propia política. Queda "graceful".
     */
    public static void rellenarClosePolicy(AppInfo app) {
        // An explicit policy always wins. Only a null or blank policy is filled in.
        if ((app.closePolicy == null || app.closePolicy.isBlank()) && cierraSolaParaActualizar(app.id)) {
            app.closePolicy = "graceful";
        }
    }

    /** Apps que se cierran solas para actualizar aunque su closePolicy no lo declare. */
    static final Set<String> CIERRAN_SOLAS = Set.of("adinsoft", "asistec-acceso", "asistec-mensajeria", "adinsoft_cloud", "asistec_server", "card_manager");

    /**
     * The match is exact and case-sensitive.
     */
    static boolean cierraSolaParaActualizar(String id) { return CIERRAN_SOLAS.contains(id); }

    /** ¿La carpeta de instalación existe y tiene al menos un archivo? Vacía o ausente = el
     *  registro del installed_app es un fantasma y el componente NO está de verdad. */
    static boolean carpetaConContenido(String path) {
        // Returning true here means a row without a path is never treated as an orphan.
        if (path == null || path.isBlank()) return true; // sin dato no acuso (no expulso a ciegas)
        try (Stream<Path> s = Files.list(Path.of(path))) {
            // Any entry counts, including an empty subfolder.
            return s.findAny().isPresent();
        } catch (Exception e) {
            // Files.list also fails when the path is a regular file, so that case counts as
            // missing too.
            return false; // no existe o no se puede leer = no está
        }
    }

    /**
     * If app_id appears more than once, the last row read wins.
     */
    private Map<String, Installed> loadInstalled() {
        Map<String, Installed> result = new HashMap<>();
        try (Statement s = LocalDatabase.get().createStatement();
             ResultSet rs = s.executeQuery("SELECT app_id, version, install_path FROM installed_apps")) {
            while (rs.next()) {
                result.put(rs.getString("app_id"),
                        new Installed(rs.getString("version"), rs.getString("install_path")));
            }
        } catch (SQLException e) {
            // Sin la base no se sabe qué está instalado: se avisa en vez de mostrar todo como no
            // instalado.
            throw new IllegalStateException("No se pudieron leer las apps instaladas: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Alimenta {@link #resolveInstalledVersion} con la fila de la BD local.
     */
    private static String reconcile(String appId, Installed row) {
        return resolveInstalledVersion(appId, row.installPath(), row.version());
    }

    /**
     * Versión instalada de {@code appId}, dado su install_path y la versión registrada. Solo para
     * las apps que se actualizan solas ({@link #isSelfUpdating}) se lee «version.txt» dentro de su
     * instalación, y manda sobre la registrada. Para el resto, o si el archivo falta, está vacío o
     * no se puede leer, vale la versión registrada.
     */
    public static String resolveInstalledVersion(String appId, String installPath, String fallbackVersion) {
        // Apps that do not update themselves never touch the disk.
        if (!isSelfUpdating(appId)) return fallbackVersion;
        if (installPath == null || installPath.isBlank()) return fallbackVersion;
        try {
            Path vt = Path.of(installPath).resolve("version.txt");
            if (!Files.isRegularFile(vt)) return fallbackVersion;
            // trim() drops the trailing newline, so a file containing only whitespace falls back
            // to the DB version.
            String v = Files.readString(vt).trim();
            return v.isBlank() ? fallbackVersion : v;
        } catch (Exception e) {
            return fallbackVersion;
        }
    }

    /**
     * ¿Esta app se actualiza sola y su «version.txt» es su versión real? Hoy: ORANGE_SERVER,
     * con id {@code orange_server} u {@code orange-server}.
     */
    private static boolean isSelfUpdating(String id) {
        // Both spellings of the id are accepted.
        return "orange_server".equals(id) || "orange-server".equals(id);
    }

    public static class SessionExpiredException extends Exception {
        public SessionExpiredException(String msg) { super(msg); }
    }
}
