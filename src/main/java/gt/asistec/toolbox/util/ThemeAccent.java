package gt.asistec.toolbox.util;

import javafx.scene.Scene;

/** SKELETON */
public final class ThemeAccent {
    private ThemeAccent() {}
    public static void apply(Scene scene) { throw new UnsupportedOperationException("SKELETON"); }
}
