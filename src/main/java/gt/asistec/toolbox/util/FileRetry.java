package gt.asistec.toolbox.util;

import java.io.IOException;
import java.nio.file.Path;

/** SKELETON */
public final class FileRetry {
    private FileRetry() {}
    public static void copyWithRetry(Path src, Path target) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
}
