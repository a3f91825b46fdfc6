/*
 * Sets the execute bit, after extraction, on the launcher the manifest names for the current OS,
 * on Linux and macOS only. The path goes through ManifestSecurity.safeResolve, so it can't point
 * outside the install folder. Any failure is logged and swallowed, so the install goes on.
 */
package gt.asistec.toolbox.util;

import gt.asistec.toolbox.model.AppManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

/** Bit de ejecución en Linux y macOS: el .7z no lo conserva. */
public final class PosixExec {
    private PosixExec() {}

    /**
     * Da permiso de ejecución al lanzador que el manifest declara para este SO
     * ({@code launch}). En Windows no hace nada; un lanzador que falta se ignora.
     */
    public static void makeExecutable(Path installDir, AppManifest manifest) {
        if (PlatformUtil.CURRENT != PlatformUtil.OS.LINUX && PlatformUtil.CURRENT != PlatformUtil.OS.MAC) return;
        if (manifest == null || manifest.launch == null) return;
        String rel = manifest.launch.get(PlatformUtil.osKey());
        if (rel == null || rel.isBlank()) return;
        try {
            Path exe = ManifestSecurity.safeResolve(installDir, rel);
            if (!Files.isRegularFile(exe)) return;
            // Copied so bits can be added while the existing ones are kept; e.g. rw-r----- becomes
            // rwxr-x---.
            Set<PosixFilePermission> perms = new HashSet<>(Files.getPosixFilePermissions(exe));
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            // Quien puede leerlo también puede ejecutarlo.
            if (perms.contains(PosixFilePermission.GROUP_READ)) perms.add(PosixFilePermission.GROUP_EXECUTE);
            if (perms.contains(PosixFilePermission.OTHERS_READ)) perms.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(exe, perms);
        } catch (SecurityException | IOException | UnsupportedOperationException e) {
            System.err.println("[install] no se pudo marcar ejecutable " + rel + ": " + e.getMessage());
        }
    }
}
