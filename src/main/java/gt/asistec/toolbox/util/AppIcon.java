package gt.asistec.toolbox.util;

import javafx.stage.Stage;

/** SKELETON */
public final class AppIcon {
    private AppIcon() {}
    public static void apply(Stage stage) { throw new UnsupportedOperationException("SKELETON"); }
}
