package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.service.AppUpdateExecutor;

import java.util.List;

/** SKELETON */
public class AppActionController {
    public static AppActionController openWindow() { throw new UnsupportedOperationException("SKELETON"); }
    public void setApp(AppInfo app) { throw new UnsupportedOperationException("SKELETON"); }
    public void setOnHiddenCallback(Runnable r) { throw new UnsupportedOperationException("SKELETON"); }
    public void beginUpdatePrompt(String version, String changelog, String primaryLabel, Runnable primary,
                                  String secondaryLabel, Runnable secondary) { throw new UnsupportedOperationException("SKELETON"); }
    public void showRestartWarning(String appName) { throw new UnsupportedOperationException("SKELETON"); }
    public void showProgress() { throw new UnsupportedOperationException("SKELETON"); }
    public void phase(String text) { throw new UnsupportedOperationException("SKELETON"); }
    public void setProgress(double fraction) { throw new UnsupportedOperationException("SKELETON"); }
    public void stats(String text) { throw new UnsupportedOperationException("SKELETON"); }
    public void finishOk() { throw new UnsupportedOperationException("SKELETON"); }
    public void finishError(String message, Runnable retry, Runnable onClose) { throw new UnsupportedOperationException("SKELETON"); }
    public void close() { throw new UnsupportedOperationException("SKELETON"); }
    public AppUpdateExecutor.ProgressSink asProgressSink() { throw new UnsupportedOperationException("SKELETON"); }
    public void showClosing(String appName, String detail) { throw new UnsupportedOperationException("SKELETON"); }
    public void tickClosing(int secondsLeft) { throw new UnsupportedOperationException("SKELETON"); }
    public boolean isCancelled() { throw new UnsupportedOperationException("SKELETON"); }
    public void showForcePrompt(String appName, List<String> alive, Runnable waitMore, Runnable force, Runnable postpone) { throw new UnsupportedOperationException("SKELETON"); }
}
