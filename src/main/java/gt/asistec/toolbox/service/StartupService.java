package gt.asistec.toolbox.service;

/** SKELETON */
public final class StartupService {
    private StartupService() {}
    public static void enable() throws Exception { throw new UnsupportedOperationException("SKELETON"); }
    public static void disable() throws Exception { throw new UnsupportedOperationException("SKELETON"); }
}
