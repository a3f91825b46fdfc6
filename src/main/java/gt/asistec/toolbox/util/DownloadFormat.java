package gt.asistec.toolbox.util;

import gt.asistec.toolbox.service.DownloadService;

/** SKELETON */
public final class DownloadFormat {
    private DownloadFormat() {}
    public static String stats(DownloadService.Progress p) { throw new UnsupportedOperationException("SKELETON"); }
}
