package gt.asistec.toolbox.util;

/** SKELETON */
public final class ClipboardUtil {
    private ClipboardUtil() {}
    public static String readText() { throw new UnsupportedOperationException("SKELETON"); }
}
