package gt.asistec.toolbox.controller;

/** SKELETON */
public final class AuthGate {
    private AuthGate() {}
    public static void confirm(String title, String message, String confirmLabel, Runnable action) { throw new UnsupportedOperationException("SKELETON"); }
}
