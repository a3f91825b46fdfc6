package gt.asistec.toolbox.service;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/** ¿Está abierta una app? Se buscan procesos que corren desde su carpeta de instalación. */
public final class AppProcessService {
    private AppProcessService() {}

    /** Algún proceso (que no sea este) tiene su ejecutable dentro de {@code installDir}. */
    public static boolean isRunning(Path installDir) {
        return !procesos(installDir, false).isEmpty();
    }

    /**
     * Como {@link #isRunning}, y además los procesos cuyos argumentos nombran una ruta
     * dentro de la carpeta: {@code sh /…/bin/app.sh}, {@code java -jar /…/app.jar}.
     */
    public static boolean isRunningDeep(Path installDir) {
        return !procesos(installDir, true).isEmpty();
    }

    /** Los procesos de la app (salvo esta JVM); con {@code deep} también por sus argumentos. */
    static List<ProcessHandle> procesos(Path installDir, boolean deep) {
        Path base = installDir.toAbsolutePath().normalize();
        long propio = ProcessHandle.current().pid();
        return ProcessHandle.allProcesses()
                .filter(p -> p.pid() != propio)
                .filter(p -> dentro(p.info().command(), base)
                        || deep && rutaEnArgumentos(p, base).isPresent())
                .toList();
    }

    /** Nombre para mostrar: el archivo de la app que corre (ejecutable o argumento), o el comando. */
    static String nombre(ProcessHandle p, Path installDir) {
        Path base = installDir.toAbsolutePath().normalize();
        Optional<String> cmd = p.info().command();
        String elegido = dentro(cmd, base) ? cmd.get()
                : rutaEnArgumentos(p, base).orElse(cmd.orElse(null));
        if (elegido == null) return "pid " + p.pid();
        Path f = Path.of(elegido).getFileName();
        return f != null ? f.toString() : elegido;
    }

    /** El primer argumento (o su valor tras {@code =}) que es una ruta dentro de la carpeta. */
    private static Optional<String> rutaEnArgumentos(ProcessHandle p, Path base) {
        String[] args = p.info().arguments().orElse(new String[0]);
        for (String a : args) {
            if (dentro(Optional.of(a), base)) return Optional.of(a);
            int eq = a.indexOf('=');
            if (eq >= 0 && dentro(Optional.of(a.substring(eq + 1)), base)) return Optional.of(a.substring(eq + 1));
        }
        return Optional.empty();
    }

    /** ¿Es una ruta absoluta dentro de {@code base}? Se compara por segmentos completos. */
    private static boolean dentro(Optional<String> ruta, Path base) {
        if (ruta.isEmpty() || ruta.get().isBlank()) return false;
        try {
            Path p = Path.of(ruta.get());
            return p.isAbsolute() && p.normalize().startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
