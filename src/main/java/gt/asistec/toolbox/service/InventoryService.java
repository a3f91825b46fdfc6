package gt.asistec.toolbox.service;

/** SKELETON */
public final class InventoryService {
    private InventoryService() {}
    public static void reportAsync() { throw new UnsupportedOperationException("SKELETON"); }
    public static void reportHeartbeat() { throw new UnsupportedOperationException("SKELETON"); }
}
