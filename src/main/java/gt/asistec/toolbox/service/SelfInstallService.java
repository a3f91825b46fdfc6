package gt.asistec.toolbox.service;

import java.nio.file.Path;
import java.util.function.Consumer;

/** SKELETON */
public final class SelfInstallService {
    private SelfInstallService() {}
    public static Path install(boolean autoStart, Consumer<String> status) throws Exception { throw new UnsupportedOperationException("SKELETON"); }
    public static void launchInstalled(Path jar) throws Exception { throw new UnsupportedOperationException("SKELETON"); }
}
