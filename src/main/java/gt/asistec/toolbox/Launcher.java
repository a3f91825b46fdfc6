package gt.asistec.toolbox;

/** SKELETON */
public final class Launcher {
    public static void main(String[] args) { throw new UnsupportedOperationException("SKELETON"); }
}
