package gt.asistec.toolbox.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Crea y borra accesos directos a programas como apps de Mac
 * ({@code ~/Applications/Nombre.app}), con su ícono. El "ejecutable" es un
 * lanzador de shell que inyecta el entorno y hace {@code exec} del comando original.
 *
 * <p>Todo acepta el directorio como argumento, salvo {@link #appsDir()}.
 */
public final class MacAppBundle {

    /** Prefijo del {@code CFBundleIdentifier} de los .app creados. */
    public static final String ID_PREFIX = "gt.asistec.app.";

    private MacAppBundle() {
    }

    /** La carpeta Aplicaciones del usuario. */
    public static Path appsDir() {
        // Depends on user.home. create() makes the folder if it is missing, since
        // createDirectories builds all parents.
        return Path.of(System.getProperty("user.home"), "Applications");
    }

    /**
     * Ícono del programa resuelto a un PNG dentro de la instalación: el declarado
     * si ya es {@code .png}; si es {@code .ico}, el homónimo {@code .png} o
     * {@code <base>512.png} a su lado; si no hay, {@code null}.
     *
     * @param installDir carpeta de instalación del programa
     * @param declared   ícono declarado
     */
    public static Path iconoPng(Path installDir, Path declared) {
        // A null declared icon yields null. Only .png and .ico are handled, case-insensitively.
        if (declared == null) return null;
        String nombre = declared.getFileName().toString();
        String low = nombre.toLowerCase();
        if (low.endsWith(".png")) {
            // Accepted only if it is a regular file inside installDir, so a declared path leading
            // out of the install is rejected.
            return esArchivoDentro(installDir, declared) ? declared : null;
        }
        if (!low.endsWith(".ico")) return null;
        // Strips the 4-character ".ico": "tool.ico" tries "tool.png", then "tool512.png", in the
        // same folder.
        String base = nombre.substring(0, nombre.length() - 4);
        for (String candidato : new String[]{base + ".png", base + "512.png"}) {
            Path p = declared.resolveSibling(candidato);
            if (esArchivoDentro(installDir, p)) return p;
        }
        return null;
    }

    /**
     * Último recurso: busca un PNG en la raíz de la instalación, por nombre o id
     * del programa.
     */
    public static Path iconoEnRaiz(Path installDir, String name, String id) {
        // Tried in this order: name.png, id512.png, name512.png, id.png. The first existing file
        // inside installDir wins.
        for (String candidato : new String[]{name == null ? null : name + ".png",
                id == null ? null : id + "512.png", name == null ? null : name + "512.png",
                id == null ? null : id + ".png"}) {
            if (candidato == null) continue; // id/name ausentes
            Path p = installDir.resolve(candidato);
            if (esArchivoDentro(installDir, p)) return p;
        }
        return null;
    }

    private static boolean esArchivoDentro(Path installDir, Path p) {
        // Path.startsWith compares whole name elements, so /opt/app2 is not inside /opt/app.
        // normalize removes ".." before the check.
        return Files.isRegularFile(p)
                && p.toAbsolutePath().normalize().startsWith(installDir.toAbsolutePath().normalize());
    }

    /** Ruta que tendría el acceso directo de un programa. */
    public static Path pathOf(Path appsDir, String name, String fallback) {
        // Must be given the same fallback as create(), which falls back to appId, or the path will
        // not match the created bundle.
        return appsDir.resolve(safeName(name, fallback) + ".app");
    }

    /** Nombre seguro para archivo: sin {@code /}, {@code \}, {@code :}, ni control; o el fallback. */
    static String safeName(String name, String fallback) {
        // For example, "A/B: C" becomes "A B  C". A name that is empty after trimming gets the
        // fallback, which is used as-is.
        String n = name == null ? "" : name.replaceAll("[/\\\\:\\p{Cntrl}]", " ").trim();
        return n.isEmpty() ? fallback : n;
    }

    /**
     * Crea (o reemplaza) el acceso directo de un programa.
     *
     * @param launchCmd comando que ejecuta el lanzador
     * @param iconPng   PNG de origen, o {@code null} para el ícono genérico
     * @return la carpeta {@code .app} creada
     */
    public static Path create(Path appsDir, String name, String appId, String version,
                              List<String> launchCmd, Path workDir, Map<String, String> env,
                              Path iconPng) throws IOException {
        // The bundle folder and the executable share this name, and it also becomes CFBundleName
        // and CFBundleExecutable.
        String nombre = safeName(name, appId);
        Path bundle = appsDir.resolve(nombre + ".app");
        // Solo se reemplaza lo propio: jamás pisar un .app ajeno que por casualidad
        // tenga el mismo nombre.
        if (Files.exists(bundle)) {
            if (!esNuestro(bundle)) {
                throw new IOException(bundle + " existe y no lo creó AsisTec: no se pisa.");
            }
            // The old bundle is removed completely so stale files, such as a previous icon, do not
            // survive.
            deleteTree(bundle);
        }
        Path macos = bundle.resolve("Contents").resolve("MacOS");
        Path res = bundle.resolve("Contents").resolve("Resources");
        Files.createDirectories(macos);
        Files.createDirectories(res);

        Path exe = macos.resolve(nombre);
        Files.writeString(exe, launcherScript(env, workDir, launchCmd), StandardCharsets.UTF_8);
        // Makes the file executable for everyone, not just the owner. The return value is not
        // checked.
        exe.toFile().setExecutable(true, false);

        // Si la conversión falla o no hubo PNG, no se referencia un .icns inexistente.
        boolean icono = iconPng != null && Files.isRegularFile(iconPng)
                && iconPng.getFileName().toString().toLowerCase().endsWith(".png")
                && makeIcns(iconPng, res.resolve("icon.icns"));

        // Info.plist only gets the icon key if the conversion succeeded. The codesign result that
        // follows is ignored, so an unsigned bundle is still returned.
        Files.writeString(bundle.resolve("Contents").resolve("Info.plist"),
                infoPlist(nombre, nombre, appId, version, icono), StandardCharsets.UTF_8);

        // Firma ad-hoc del bundle.
        run(List.of("codesign", "--force", "--sign", "-", bundle.toString()), 30);
        return bundle;
    }

    /** ¿Lo creó AsisTec? El Info.plist lleva el prefijo {@link #ID_PREFIX}. */
    public static boolean esNuestro(Path bundle) {
        try {
            // This is a plain text search for "<string>gt.asistec.app.". A missing or unreadable
            // Info.plist counts as not ours, so such a bundle is never replaced or removed.
            return Files.readString(bundle.resolve("Contents").resolve("Info.plist"))
                    .contains("<string>" + ID_PREFIX);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Borra el acceso directo de un programa y devuelve su ruta; si no existe,
     * no lo creó AsisTec o no se pudo borrar, devuelve {@code null}.
     */
    public static Path remove(Path appsDir, String name, String fallback) {
        Path bundle = appsDir.resolve(safeName(name, fallback) + ".app");
        // Only bundles that esNuestro accepts are deleted; anything else yields null.
        if (!Files.isDirectory(bundle) || !esNuestro(bundle)) return null;
        try {
            deleteTree(bundle);
            return bundle;
        } catch (IOException e) {
            System.err.println("[mac] no se pudo borrar " + bundle + ": " + e.getMessage());
            return null;
        }
    }

    /** Script del "ejecutable": inyecta el entorno, se posiciona y hace exec. */
    public static String launcherScript(Map<String, String> env, Path workDir, List<String> cmd) {
        StringBuilder sb = new StringBuilder("#!/bin/bash\n# Generado por AsisTec ToolBox — no editar a mano.\n");
        if (env != null) {
            for (Map.Entry<String, String> e : env.entrySet()) {
                // Values are single-quoted but keys are written raw, so keys must be valid shell
                // variable names. A null env adds no exports.
                sb.append("export ").append(e.getKey()).append("=").append(shq(e.getValue())).append('\n');
            }
        }
        // `|| exit 1`: si la carpeta ya no existe, abortar acá en vez de ejecutar
        // el comando desde otro directorio.
        sb.append("cd ").append(shq(workDir.toAbsolutePath().toString())).append(" || exit 1\n");
        // Each argument is quoted separately so spaces and shell characters reach the program
        // unchanged. exec replaces the shell, so the program keeps the bundle's process.
        List<String> q = new ArrayList<>();
        for (String c : cmd) q.add(shq(c));
        sb.append("exec ").append(String.join(" ", q)).append('\n');
        return sb.toString();
    }

    /** Info.plist mínimo. El identificador es gt.asistec.app.[id saneado]. */
    public static String infoPlist(String bundleName, String executable, String appId,
                                   String version, boolean icono) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
                        + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
                .append("<plist version=\"1.0\">\n<dict>\n");
        kv(sb, "CFBundleName", bundleName);
        kv(sb, "CFBundleDisplayName", bundleName);
        kv(sb, "CFBundleExecutable", executable);
        // This prefix is what esNuestro looks for.
        kv(sb, "CFBundleIdentifier", ID_PREFIX + safeId(appId));
        kv(sb, "CFBundlePackageType", "APPL");
        // A null or blank version becomes "1" for both version keys.
        kv(sb, "CFBundleVersion", version == null || version.isBlank() ? "1" : version);
        kv(sb, "CFBundleShortVersionString", version == null || version.isBlank() ? "1" : version);
        if (icono) kv(sb, "CFBundleIconFile", "icon"); // Resources/icon.icns, sin extensión
        sb.append("<key>NSHighResolutionCapable</key>\n<true/>\n</dict>\n</plist>\n");
        return sb.toString();
    }

    private static void kv(StringBuilder sb, String k, String v) {
        sb.append("<key>").append(xml(k)).append("</key>\n<string>").append(xml(v)).append("</string>\n");
    }

    /** Identificador del bundle: solo letras, dígitos, punto y guion. */
    static String safeId(String appId) {
        // For example, "my app_2" becomes "my-app-2", and null becomes "app".
        return appId == null ? "app" : appId.replaceAll("[^A-Za-z0-9.-]", "-");
    }

    private static String xml(String s) {
        // & is replaced first so the entities added for < and > are not escaped again. null gives
        // an empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Comillas simples de shell (la única forma que protege todo sin interpretar nada). */
    static String shq(String s) {
        // A quote inside is closed, escaped and reopened, so it's becomes 'it'\''s'. null becomes
        // ''.
        return "'" + (s == null ? "" : s.replace("'", "'\\''")) + "'";
    }

    /** PNG → .icns sin dependencias: sips (todos los tamaños) + iconutil. */
    private static boolean makeIcns(Path png, Path destino) {
        if (PlatformUtil.CURRENT != PlatformUtil.OS.MAC) return false;
        Path set = null;
        try {
            set = Files.createTempDirectory("asistec-iconset").resolve("icon.iconset");
            Files.createDirectories(set);
            // {lado del archivo, lado lógico} de cada pieza que exige iconutil.
            int[][] tamanos = {{16, 16}, {32, 16}, {32, 32}, {64, 32}, {128, 128},
                    {256, 128}, {256, 256}, {512, 256}, {512, 512}, {1024, 512}};
            for (int[] t : tamanos) {
                String nombre = "icon_" + t[1] + "x" + t[1] + (t[0] == t[1] ? "" : "@2x") + ".png";
                if (!run(List.of("sips", "-z", String.valueOf(t[0]), String.valueOf(t[0]),
                        png.toString(), "--out", set.resolve(nombre).toString()), 20)) {
                    // A single failed size aborts the whole conversion, so no partial .icns is
                    // built and the plist gets no icon key.
                    return false;
                }
            }
            // Success needs both exit code 0 and the output file to exist.
            return run(List.of("iconutil", "-c", "icns", "-o", destino.toString(), set.toString()), 30)
                    && Files.isRegularFile(destino);
        } catch (IOException e) {
            return false;
        } finally {
            if (set != null) {
                try {
                    // set.getParent() is the temp folder, so both it and the iconset are removed.
                    // Cleanup errors are ignored.
                    deleteTree(set.getParent()); // el iconset + su tmp padre
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static boolean run(List<String> cmd, int segundos) {
        // Off macOS nothing runs and the result is false; this also skips codesign.
        if (PlatformUtil.CURRENT != PlatformUtil.OS.MAC) return false;
        try {
            // Output is discarded, with stderr merged into it, so the child cannot block on a full
            // pipe that nobody reads.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(segundos, TimeUnit.SECONDS)) {
                // On timeout the process is killed and the call reports failure.
                p.destroyForcibly();
                System.err.println("[macapp] " + cmd.get(0) + " no terminó en " + segundos + " s: el .app queda sin ícono.");
                return false;
            }
            if (p.exitValue() != 0) {
                System.err.println("[macapp] " + cmd.get(0) + " falló (código " + p.exitValue() + "): el .app queda sin ícono.");
            }
            return p.exitValue() == 0;
        } catch (IOException e) {
            System.err.println("[macapp] no se pudo ejecutar " + cmd.get(0) + ": " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> w = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when
            // deleted. Files.walk does not follow symlinks by default.
            for (Path p : (Iterable<Path>) w.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(p);
            }
        }
    }
}
