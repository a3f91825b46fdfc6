package gt.asistec.toolbox.controller;

/** SKELETON */
public class PopupController {
    public void onPopupShown() { throw new UnsupportedOperationException("SKELETON"); }
}
