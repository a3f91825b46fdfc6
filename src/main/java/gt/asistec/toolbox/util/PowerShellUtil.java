/*
 * Runs PowerShell script text by writing it to a temp .ps1 file and starting PowerShell on it with
 * no profile, no prompts and the execution policy bypassed, and discards the output. The caller
 * only gets a boolean: true for exit code 0, false for a non-zero code, a timeout, an interrupt or
 * a start failure. The temp file is deleted in finally, even after a forced kill.
 */
package gt.asistec.toolbox.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Ejecuta un script de PowerShell (Windows) desde un archivo temporal
 * {@code asistec-*.ps1}, que se borra al terminar.
 */
public final class PowerShellUtil {

    /** Espera por defecto, en segundos. */
    private static final int ESPERA_S = 30;

    private PowerShellUtil() {}

    /**
     * Uses the 30-second default wait.
     */
    public static boolean run(String script) {
        return run(script, ESPERA_S);
    }

    /**
     * Corre el script y espera hasta {@code timeoutSeconds}; si no terminó, se mata.
     * El ejecutable es {@code powershell.exe} salvo que la propiedad
     * {@code asistec.powershell} diga otro. Nunca lanza.
     *
     * @return true si terminó con código 0
     */
    public static boolean run(String script, int timeoutSeconds) {
        Path tmp = null;
        Process p = null;
        try {
            tmp = Files.createTempFile("asistec-", ".ps1");
            // Con BOM: Windows PowerShell lee como ANSI un .ps1 UTF-8 sin BOM y rompe los acentos.
            Files.writeString(tmp, "\uFEFF" + script, StandardCharsets.UTF_8);
            String exe = System.getProperty("asistec.powershell", "powershell.exe");
            // stderr is merged into stdout and both are discarded, so the child can't block on a
            // full output pipe that nothing reads.
            p = new ProcessBuilder(exe, "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-File", tmp.toString())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                // Se le da un momento para soltar el script antes de borrarlo.
                p.waitFor(2, TimeUnit.SECONDS);
                System.err.println("[powershell] sin respuesta en " + timeoutSeconds + " s: se detuvo");
                return false;
            }
            if (p.exitValue() != 0) System.err.println("[powershell] terminó con código " + p.exitValue());
            return p.exitValue() == 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // p is set by this point: InterruptedException can only come from waitFor, which runs
            // after start succeeded.
            p.destroyForcibly();
            return false;
        } catch (Exception e) {
            System.err.println("[powershell] no se pudo ejecutar: " + e.getMessage());
            return false;
        } finally {
            if (tmp != null) {
                // A delete failure is ignored, and the file stays in the temp folder.
                try { Files.deleteIfExists(tmp); } catch (Exception ignored) { }
            }
        }
    }
}
