package gt.asistec.toolbox.util;

/** SKELETON */
public final class PowerShellUtil {
    private PowerShellUtil() {}
    public static boolean run(String script) { throw new UnsupportedOperationException("SKELETON"); }
    public static boolean run(String script, int timeoutSeconds) { throw new UnsupportedOperationException("SKELETON"); }
}
