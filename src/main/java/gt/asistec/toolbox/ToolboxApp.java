/*
 * Starts the JavaFX application. It opens the local database and loads the preferences, then takes
 * one of two paths. In installer mode it shows a frameless installer window. Otherwise it keeps
 * the process alive with no windows and wires up the tray, update checks and the backup schedule.
 * Both paths end by confirming startup to DockMode.
 */
package gt.asistec.toolbox;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.service.BackupScheduler;
import gt.asistec.toolbox.service.SelfInstallService;
import gt.asistec.toolbox.service.TrayService;
import gt.asistec.toolbox.service.UpdateService;
import gt.asistec.toolbox.util.AppLifecycle;
import gt.asistec.toolbox.util.DockMode;
import gt.asistec.toolbox.util.PlatformUtil;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Aplicación JavaFX: abre la base local y la configuración y arranca en modo instalador
 * (JAR autocontenido fuera de la carpeta de instalación) o en la bandeja.
 */
public class ToolboxApp extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        // Runs before either path, so both start with the local database open and the preferences
        // file already read.
        LocalDatabase.initialize();
        AppConfig.load();

        if (SelfInstallService.isInstallerMode()) {
            System.out.println("[ToolBox] v" + AppConfig.TOOLBOX_VERSION + " en modo instalador ("
                    + SelfInstallService.runningJar() + ")");
            showInstaller(stage);
            DockMode.confirmarArranque();
            // Returning here skips tray, update and backup setup, so the installer window runs
            // without any of them.
            return;
        }

        System.out.println("[ToolBox] v" + AppConfig.TOOLBOX_VERSION + " arrancando en la bandeja ("
                + PlatformUtil.platformSummary() + (PlatformUtil.isDev() ? ", dev" : "") + ")");
        // Sin ventanas abiertas el proceso sigue vivo en la bandeja.
        Platform.setImplicitExit(false);
        AppLifecycle.installSystemQuitHandler();
        TrayService tray = new TrayService(stage);
        tray.initialize();
        UpdateService us = new UpdateService();
        // The tray's check-updates action goes to the same UpdateService instance that start()
        // then attaches to the tray.
        tray.setOnCheckUpdates(us::checkNow);
        us.start(tray);
        new BackupScheduler().start();
        DockMode.confirmarArranque();
        System.out.println("[ToolBox] en la bandeja");
    }

    /** Ventana del instalador (sin marco: se arrastra desde la cabecera). */
    private void showInstaller(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/gt/asistec/toolbox/fxml/installer.fxml"));
        Parent root = loader.load();
        // initStyle must be called before the stage is first shown; UNDECORATED removes the system
        // title bar.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setTitle("Instalar AsisTec ToolBox");
        stage.setScene(new Scene(root));
        stage.setResizable(false);
        stage.show();
    }
}
