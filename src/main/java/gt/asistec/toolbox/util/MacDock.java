package gt.asistec.toolbox.util;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fijar/soltar programas en el Dock de macOS.
 * Edita el plist de com.apple.dock vía {@code defaults} + {@code PlistBuddy} y
 * reinicia el Dock.
 *
 * <p>Operaciones idempotentes: fijar dos veces no duplica, soltar algo que no está
 * no hace nada. Solo actúa en macOS.
 */
public final class MacDock {

    private MacDock() {
    }

    public enum Op { ADD, REMOVE }

    public static void add(Path app) {
        run(Op.ADD, app);
    }

    public static void remove(Path app) {
        run(Op.REMOVE, app);
    }

    private static void run(Op op, Path app) {
        // A non-Mac platform or a null path makes this a no-op.
        if (PlatformUtil.CURRENT != PlatformUtil.OS.MAC || app == null) return;
        try {
            // The path is made absolute so it can match the decoded Dock entries the script
            // compares it against.
            Process p = new ProcessBuilder(List.of("/bin/bash", "-c", script(op, app.toAbsolutePath().toString())))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Waits at most 30 s and kills a hung script. The exit code is not checked.
            if (!p.waitFor(30, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
        } catch (Exception e) {
            // El Dock es un detalle de confort: si algo falla, no tumbar nada.
            System.err.println("[mac] Dock (" + op + " " + app + "): " + e.getMessage());
        }
    }

    /**
     * Script del Dock: exporta el plist de com.apple.dock, busca la entrada del .app
     * en "persistent-apps" y la agrega o la quita; reinicia el Dock solo si cambió algo.
     * Los binarios se pueden sustituir por entorno con {@code ASISTEC_DEFAULTS},
     * {@code ASISTEC_PLISTBUDDY} y {@code ASISTEC_KILLALL}.
     */
    public static String script(Op op, String appPath) {
        // The path is shell-quoted for APP. Inside the entry it is XML-escaped, and the whole
        // entry is shell-quoted again for defaults.
        String app = MacAppBundle.shq(appPath);
        // Entrada mínima de persistent-apps.
        String entry = "<dict><key>tile-data</key><dict><key>file-data</key>"
                + "<dict><key>_CFURLString</key><string>" + xml(appPath) + "</string>"
                + "<key>_CFURLStringType</key><integer>0</integer></dict></dict></dict>";
        return """
                DEFAULTS="${ASISTEC_DEFAULTS:-defaults}"
                PB="${ASISTEC_PLISTBUDDY:-/usr/libexec/PlistBuddy}"
                KILL="${ASISTEC_KILLALL:-killall}"
                APP=%s
                D=$(mktemp -d) || exit 1
                trap 'rm -rf "$D"' EXIT
                "$DEFAULTS" export com.apple.dock "$D/dock.plist" || exit 1
                idx=-1; i=0
                while "$PB" -c "Print :persistent-apps:$i" "$D/dock.plist" >/dev/null 2>&1; do
                  v=$("$PB" -c "Print :persistent-apps:$i:tile-data:file-data:_CFURLString" "$D/dock.plist" 2>/dev/null)
                  v=${v#file://}; v=${v%%/}; v=$(printf '%%b' "${v//%%/\\\\x}")
                  [ "$v" = "${APP%%/}" ] && idx=$i
                  i=$((i+1))
                done
                OP=%s
                if [ "$OP" = ADD ] && [ "$idx" -lt 0 ]; then
                  "$DEFAULTS" write com.apple.dock persistent-apps -array-add %s || exit 1
                  "$KILL" Dock
                elif [ "$OP" = REMOVE ] && [ "$idx" -ge 0 ]; then
                  "$PB" -c "Delete :persistent-apps:$idx" "$D/dock.plist" || exit 1
                  "$DEFAULTS" import com.apple.dock "$D/dock.plist" || exit 1
                  "$KILL" Dock
                fi
                """.formatted(app, op.name(), MacAppBundle.shq(entry));
    }

    private static String xml(String s) {
        // There is no null check; callers pass a non-null path.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
