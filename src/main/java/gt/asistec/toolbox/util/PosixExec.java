package gt.asistec.toolbox.util;

import gt.asistec.toolbox.model.AppManifest;

import java.nio.file.Path;

/** SKELETON */
public final class PosixExec {
    private PosixExec() {}
    public static void makeExecutable(Path installDir, AppManifest manifest) { throw new UnsupportedOperationException("SKELETON"); }
}
