package gt.asistec.toolbox.util;

import java.nio.file.Path;
import java.util.List;

/** SKELETON */
public final class ManifestSecurity {
    private ManifestSecurity() {}
    public static Path safeResolve(Path installDir, String relative) { throw new UnsupportedOperationException("SKELETON"); }
    public static List<String> safeJvmArgs(List<String> args) { throw new UnsupportedOperationException("SKELETON"); }
}
