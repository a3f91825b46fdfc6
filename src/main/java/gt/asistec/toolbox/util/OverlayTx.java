package gt.asistec.toolbox.util;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/** SKELETON */
public final class OverlayTx implements AutoCloseable {
    public static OverlayTx begin(String appId, String version, Path installDir) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    public void stageAside(List<Path> targets, List<Path> extra) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    public void trackCreated(Path file) { throw new UnsupportedOperationException("SKELETON"); }
    public void commit() { throw new UnsupportedOperationException("SKELETON"); }
    public void rollback() { throw new UnsupportedOperationException("SKELETON"); }
    @Override public void close() { throw new UnsupportedOperationException("SKELETON"); }
    public static List<Path> probeAside(List<Path> files) { throw new UnsupportedOperationException("SKELETON"); }
}
