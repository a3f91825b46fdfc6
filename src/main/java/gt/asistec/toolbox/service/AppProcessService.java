package gt.asistec.toolbox.service;

import java.nio.file.Path;

/** SKELETON */
public final class AppProcessService {
    private AppProcessService() {}
    public static boolean isRunning(Path installDir) { throw new UnsupportedOperationException("SKELETON"); }
    public static boolean isRunningDeep(Path installDir) { throw new UnsupportedOperationException("SKELETON"); }
}
