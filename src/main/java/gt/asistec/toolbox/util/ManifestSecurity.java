/*
 * Checks two kinds of data from a package manifest. Relative paths must resolve inside the app's
 * install folder, or SecurityException is thrown. JVM arguments are filtered: options that change
 * the class path, module path or main class, or that load agents, are dropped with a stderr note
 * instead of failing the install.
 */
package gt.asistec.toolbox.util;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reglas para lo que llega en el {@code manifest.json} de un paquete: sus rutas no
 * salen de la carpeta de la app y sus argumentos JVM no cargan código ajeno.
 */
public final class ManifestSecurity {

    /** Opciones JVM que cargan código o agentes; se descartan. */
    private static final List<String> PREFIJOS_PROHIBIDOS = List.of(
            "-javaagent:", "-agentlib:", "-agentpath:", "-Xbootclasspath",
            "-Djava.system.class.loader=", "-Djava.class.path=", "-Djava.ext.dirs=",
            "-Djava.endorsed.dirs=", "-XX:OnError=", "-XX:OnOutOfMemoryError=",
            "-XX:VMOptionsFile=", "-XX:Flags=", "@");

    /** Opciones que traen su valor (aparte o tras {@code =}) y cambian qué código corre. */
    private static final Set<String> CON_VALOR = Set.of(
            "-cp", "-classpath", "--class-path", "-p", "--module-path",
            "--upgrade-module-path", "--patch-module", "-jar", "-m", "--module");

    private ManifestSecurity() {}

    /**
     * Resuelve una ruta del manifest dentro de {@code installDir}.
     *
     * @throws SecurityException si es absoluta, trae letra de unidad o sale de la carpeta
     */
    public static Path safeResolve(Path installDir, String relative) {
        if (relative == null || relative.isBlank()) {
            throw new SecurityException("Ruta vacía en el manifest");
        }
        // Backslashes become slashes first, so Windows-style paths are caught on every platform; a
        // ':' at index 1 catches drive letters such as "C:".
        String rel = relative.replace('\\', '/').trim();
        if (rel.startsWith("/") || (rel.length() > 1 && rel.charAt(1) == ':')) {
            throw new SecurityException("Ruta absoluta no permitida en el manifest: " + relative);
        }
        Path base = installDir.toAbsolutePath().normalize();
        Path p;
        try {
            p = base.resolve(rel).normalize();
        } catch (InvalidPathException e) {
            throw new SecurityException("Ruta inválida en el manifest: " + relative);
        }
        // normalize has already folded "..", so "lib/../../other" ends outside base;
        // Path.startsWith compares whole name elements, so "app2" is not inside "app".
        if (!p.startsWith(base)) {
            throw new SecurityException("Ruta fuera de la carpeta de la app: " + relative);
        }
        return p;
    }

    /** Los argumentos JVM del manifest sin los que cargarían código o agentes. */
    public static List<String> safeJvmArgs(List<String> args) {
        List<String> out = new ArrayList<>();
        if (args == null) return out;
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (a == null || a.isBlank()) continue;
            String t = a.trim();
            int eq = t.indexOf('=');
            // A CON_VALOR option given alone also consumes the next argument, so "-cp" followed by
            // "x.jar" drops both; the skip happens here and the log line below.
            if (CON_VALOR.contains(t)) {
                i++; // su valor va en el argumento siguiente
            } else if (!(eq > 0 && CON_VALOR.contains(t.substring(0, eq)))
                    && PREFIJOS_PROHIBIDOS.stream().noneMatch(t::startsWith)) {
                out.add(a);
                continue;
            }
            System.err.println("[seguridad] argumento JVM del manifest descartado: " + t);
        }
        return out;
    }
}
