package gt.asistec.toolbox.service;

import java.util.function.Consumer;

/** SKELETON */
public final class SelfUpdateService {
    private SelfUpdateService() {}
    public static boolean selfUpdateAllowedHere() { throw new UnsupportedOperationException("SKELETON"); }
    public static String jarFingerprint() { throw new UnsupportedOperationException("SKELETON"); }
    public static void applyUpdate(String url, String sha256, String signature, String version,
                                   Consumer<DownloadService.Progress> progress) throws Exception { throw new UnsupportedOperationException("SKELETON"); }
}
