/*
 * Replaces the installed ToolBox with a newer JAR. prepare downloads the new JAR into a temporary
 * toolbox-update- folder through DownloadService. relauncher then writes a script that waits for
 * this process to end, copies the new JAR over installedJar, removes the download folder and
 * starts the JAR again with javaCommand. applyUpdate starts that script and then calls
 * AppLifecycle.exit, so the file is replaced only after this JVM has released it.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.util.AppLifecycle;
import gt.asistec.toolbox.util.PlatformUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

/**
 * Auto-actualización del ToolBox: baja el JAR nuevo (verificado), deja un relanzador que
 * espera a que este proceso termine, reemplaza el JAR instalado y lo vuelve a arrancar, y sale.
 * Un shell script en Linux y macOS; un script de PowerShell en Windows.
 */
public final class SelfUpdateService {

    private SelfUpdateService() {}

    /** Solo desde el JAR instalado y en un SO con relanzador. */
    public static boolean selfUpdateAllowedHere() {
        // Only the three OS values with a script variant below allow self-update; any other value
        // disables it.
        boolean relanzador = switch (PlatformUtil.CURRENT) {
            case LINUX, MAC, WINDOWS -> true;
            default -> false;
        };
        return relanzador && SelfInstallService.isRunningInstalled();
    }

    /** sha256 (hex) del JAR instalado, o "" si no está o no se puede leer. */
    public static String jarFingerprint() {
        Path jar = SelfInstallService.installedJar();
        if (!Files.isRegularFile(jar)) return "";
        try {
            // Reuses the cache's streaming hash. Any read error yields an empty string instead of
            // an exception.
            return CacheActualizaciones.sha256Hex(jar);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Baja la versión nueva, arranca el relanzador y sale. Cualquier fallo se lanza (y nada
     * queda arrancado).
     */
    public static void applyUpdate(String url, String sha256, String signature, String version,
                                   Consumer<DownloadService.Progress> progress) throws Exception {
        ProcessBuilder relanzador = prepare(url, sha256, signature, version, progress);
        // The script must start before exit: it waits on this PID, and once the JVM has exited
        // nothing remains to launch it.
        relanzador.start();
        System.out.println("[Auto-update] relanzador en marcha: se cierra para pasar a la v" + version);
        AppLifecycle.exit();
    }

    /** Todo lo previo a salir: descarga verificada y relanzador escrito, listo para arrancar. */
    static ProcessBuilder prepare(String url, String sha256, String signature, String version,
                                  Consumer<DownloadService.Progress> progress) throws Exception {
        Path dir = Files.createTempDirectory("toolbox-update-");
        Path nuevo;
        try {
            // get() blocks until the verified download finishes. The file is named JAR_NAME inside
            // the temp folder.
            nuevo = DownloadService.download(url, sha256, signature, dir.resolve(SelfInstallService.JAR_NAME),
                    progress, new DownloadService.Telemetry("asistec-toolbox", version,
                            DownloadService.fileName(url))).get();
        } catch (ExecutionException ee) {
            // On failure the temp folder is handed to InstallerService.cleanup, and the underlying
            // cause is rethrown with its own message. Callers therefore see the HTTP or hash error
            // text rather than the ExecutionException wrapper.
            InstallerService.cleanup(dir);
            Throwable c = ee.getCause() != null ? ee.getCause() : ee;
            throw new Exception(c.getMessage(), c);
        }
        Path jar = SelfInstallService.installedJar();
        // Passes this JVM's own PID, so the script waits for exactly this process.
        return relauncher(ProcessHandle.current().pid(), nuevo, jar, SelfInstallService.javaCommand(jar));
    }

    /**
     * Escribe el relanzador en una carpeta {@code toolbox-relaunch-}: espera a que termine
     * {@code pid}, mueve {@code nuevo} sobre {@code jar} y ejecuta {@code cmd} desde la carpeta
     * del JAR. Si el reemplazo falla, arranca igual el JAR que había.
     */
    static ProcessBuilder relauncher(long pid, Path nuevo, Path jar, List<String> cmd) throws IOException {
        Path dir = Files.createTempDirectory("toolbox-relaunch-");
        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
            List<String> args = new ArrayList<>();
            // Every item after the executable is wrapped in double quotes, then joined into the
            // single ArgumentList string that Start-Process takes.
            for (String c : cmd.subList(1, cmd.size())) args.add("\"" + c + "\"");
            // SilentlyContinue on Copy-Item means a failed replacement does not stop the script,
            // which still starts whichever JAR is in place.
            String ps = "# Relanzador de AsisTec ToolBox (auto-actualización)\r\n"
                    + "Wait-Process -Id " + pid + " -ErrorAction SilentlyContinue\r\n"
                    + "Copy-Item -LiteralPath " + psq(nuevo.toString()) + " -Destination " + psq(jar.toString())
                    + " -Force -ErrorAction SilentlyContinue\r\n"
                    + "Remove-Item -LiteralPath " + psq(nuevo.getParent().toString())
                    + " -Recurse -Force -ErrorAction SilentlyContinue\r\n"
                    + "Start-Process -FilePath " + psq(cmd.get(0)) + " -ArgumentList " + psq(String.join(" ", args))
                    + " -WorkingDirectory " + psq(jar.getParent().toString()) + "\r\n";
            Path script = dir.resolve("asistec-relaunch.ps1");
            // Con BOM, Windows PowerShell lee el script como UTF-8 (rutas con tildes).
            Files.write(script, ("\uFEFF" + ps).getBytes(StandardCharsets.UTF_8));
            // Bypass stops the execution policy from blocking the script, and Hidden keeps its
            // window out of sight.
            return new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
                    "-WindowStyle", "Hidden", "-File", script.toString()).inheritIO();
        }
        // Every item, including the executable, is single-quoted for sh.
        List<String> q = new ArrayList<>();
        for (String c : cmd) q.add(shq(c));
        // kill -0 only tests whether the PID still exists, checking once a second. The copy goes
        // to <jar>.new and is then renamed over the JAR, swapping the file in one step. If either
        // step fails, && skips the cleanup and the existing JAR is still launched.
        String sh = "#!/bin/sh\n# Relanzador de AsisTec ToolBox (auto-actualización)\n"
                + "while kill -0 " + pid + " 2>/dev/null; do sleep 1; done\n"
                + "cp -f " + shq(nuevo.toString()) + " " + shq(jar + ".new") + " && mv -f " + shq(jar + ".new")
                + " " + shq(jar.toString()) + " && rm -rf " + shq(nuevo.getParent().toString()) + "\n"
                + "cd " + shq(jar.getParent().toString()) + " || exit 1\n"
                + "exec " + String.join(" ", q) + "\n";
        Path script = dir.resolve("relaunch.sh");
        Files.writeString(script, sh);
        // Running the script through /bin/sh means it needs no execute permission.
        return new ProcessBuilder("/bin/sh", script.toString()).inheritIO();
    }

    /** Comillas simples de shell. */
    private static String shq(String s) {
        // Example: it's becomes 'it'\''s', which closes the quote, adds an escaped quote and
        // reopens the quote.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /** Comillas simples de PowerShell. */
    private static String psq(String s) {
        // PowerShell escapes a single quote by doubling it, so it's becomes 'it''s'.
        return "'" + s.replace("'", "''") + "'";
    }
}
