package gt.asistec.toolbox.service;

import java.nio.file.Path;

/** SKELETON */
public final class BackupService {
    private BackupService() {}
    public static void backup(String appId) throws Exception { throw new UnsupportedOperationException("SKELETON"); }
    public static void secureDelete(Path file) { throw new UnsupportedOperationException("SKELETON"); }
    public static void secureDeleteDir(Path dir) { throw new UnsupportedOperationException("SKELETON"); }
}
