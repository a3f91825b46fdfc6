package gt.asistec.toolbox.service;

import gt.asistec.toolbox.controller.PopupController;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.AppLifecycle;
import gt.asistec.toolbox.util.AwtDisplayGuard;
import gt.asistec.toolbox.util.DockMode;
import gt.asistec.toolbox.util.MacMenuBarIcon;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.ThemeAccent;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

/**
 * Manages the system tray icon and the popup window.
 *
 * <p>The popup is a small transparent JavaFX window positioned
 * near the tray icon.
 */
public class TrayService {

    /** Identidad de la app para el tray. */
    private static final String BASE_TITLE =
            "AsisTec ToolBox" + (PlatformUtil.isDev() ? " [DEV]" : "");

    private final Stage primaryStage;
    private Stage popupStage;
    private PopupController popupController;
    private TrayIcon trayIcon;
    private Image baseIcon;
    // Plantilla monocromática (solo macOS) para la barra del menú de Mac.
    private BufferedImage plantillaMac;
    private Runnable onCheckUpdates;

    public TrayService(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    public void setOnCheckUpdates(Runnable callback) {
        this.onCheckUpdates = callback;
    }

    /**
     * Creates the tray icon and registers it with the OS.
     */
    public void initialize() {
        if (!SystemTray.isSupported()) {
            throw new UnsupportedOperationException("System tray no soportado en este sistema operativo");
        }

        // si se cierra una ventana mientras otra hereda su imagen root,
        // evita que el fallo tumbe el EDT de AWT (y con eso el tray y los popups)
        AwtDisplayGuard.install();

        baseIcon = loadTrayIcon();

        trayIcon = new TrayIcon(baseIcon, BASE_TITLE);
        trayIcon.setImageAutoSize(true);

        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a single left click toggles. The second event of a double click has
                // clickCount 2, so a double click doesn't open and then immediately close the
                // popup.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                    // Defer to JavaFX thread
                    Platform.runLater(TrayService.this::togglePopup);
                }
            }
        });

        // En macOS el clic izquierdo del tray lo consume el menú del sistema y no
        // siempre entrega el MouseEvent al AWT. El popup nativo da una acción
        // confiable tanto en izquierdo como en derecho.
        if (PlatformUtil.CURRENT == PlatformUtil.OS.MAC) {
            PopupMenu menu = new PopupMenu();
            MenuItem abrir = new MenuItem("Abrir la tienda de AsisTec");
            abrir.addActionListener(e -> Platform.runLater(this::showPopup));
            MenuItem salir = new MenuItem("Salir");
            salir.addActionListener(e -> AppLifecycle.exit());
            menu.add(abrir);
            menu.addSeparator();
            menu.add(salir);
            trayIcon.setPopupMenu(menu);
            trayIcon.addActionListener(e -> Platform.runLater(this::showPopup));
        }

        // AWTException aquí suele ser transitoria — p. ej. el pump JFX↔AWT aún
        // empuja trabajo al EDT la primera vez. Reintentamos por SEGUNDOS antes de
        // rendirnos; reintentar al milisegundo consumiría todo el presupuesto
        // durante la ráfaga de arranque y la app quedaría sin tray.
        addToTrayWithRetry();
    }

    private void addToTrayWithRetry() {
        AWTException last = null;
        // Up to 5 attempts, sleeping 1s after every failure, including the last one. The calling
        // thread can therefore block for about 5s. An interrupt restores the flag and stops
        // retrying early.
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                SystemTray.getSystemTray().add(trayIcon);
                return;
            } catch (AWTException e) {
                last = e;
                try {
                    Thread.sleep(1000L);  // 5×1s ≈ 5s, suficiente para que el AWT pump se estabilice
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Nulling the icon turns showUpdateBadge, clearBadge, showNotification and setTooltip into
        // no-ops after a failed registration. The last AWTException is kept as the cause.
        trayIcon = null;
        throw new RuntimeException("No se pudo agregar ícono a la bandeja del sistema", last);
    }

    /**
     * Shows the popup window near the tray icon.
     */
    public void showPopup() {
        // The stage is built once and reused. popupController is only set by buildPopupStage, so
        // it stays null until the first show.
        if (popupStage == null) {
            popupStage = buildPopupStage();
        }
        // Avisa al controlador cada vez que se abre el popup.
        if (popupController != null) {
            popupController.onPopupShown();
        }
        // Si arrancó oculta en Mac, sube el proceso al primer plano antes de mostrar;
        // así la ventana aparece al frente al pedirla y el usuario la ve de inmediato.
        if (esMac() && DockMode.ocultoEnEsteArranque()) {
            try {
                if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(
                                Desktop.Action.APP_REQUEST_FOREGROUND)) {
                    Desktop.getDesktop().requestForeground(true);
                }
            } catch (Throwable t) {
                System.err.println("[ToolBox] no se pudo traer la tienda al frente: " + t);
            }
        }
        popupStage.show();
        // JavaFX calculates scene size asynchronously — defer positioning
        // so we read the correct width/height after layout pass
        Platform.runLater(() -> {
            positionNearTray(popupStage);
            popupStage.toFront();
            popupStage.requestFocus();
            System.out.println("[ToolBox] popup abierto: showing=" + popupStage.isShowing()
                    + " x=" + popupStage.getX() + " y=" + popupStage.getY());
        });
    }

    public void hidePopup() {
        if (popupStage != null && popupStage.isShowing()) {
            popupStage.hide();
        }
    }

    /**
     * Updates the tray icon with a badge overlay showing the number of updates.
     */
    public void showUpdateBadge(int count) {
        if (trayIcon == null) return;
        trayIcon.setImage(generateBadgeIcon(baseIcon, count));
        trayIcon.setToolTip(BASE_TITLE + " — " + count + " actualización(es) disponible(s)");
    }

    public void clearBadge() {
        if (trayIcon == null) return;
        trayIcon.setImage(baseIcon);
        trayIcon.setToolTip(BASE_TITLE);
    }

    /**
     * Shows a native notification balloon.
     */
    public void showNotification(String title, String message, TrayIcon.MessageType type) {
        if (trayIcon != null) {
            trayIcon.displayMessage(title, message, type);
        }
    }

    public void setTooltip(String text) {
        if (trayIcon != null) {
            trayIcon.setToolTip(text);
        }
    }

    // ─── Private helpers ────────────────────────────────────────────────────

    private void togglePopup() {
        // Hides only when the popup exists and is visible. Otherwise it goes through showPopup,
        // which creates the popup on first use.
        if (popupStage != null && popupStage.isShowing()) {
            popupStage.hide();
        } else {
            showPopup();
        }
    }

    private Stage buildPopupStage() {
        try {
            URL fxml = getClass().getResource("/gt/asistec/toolbox/fxml/popup.fxml");
            FXMLLoader loader = new FXMLLoader(fxml);
            // The FXML root must be a Parent for this cast. Load and cast errors are wrapped in a
            // RuntimeException by the catch below.
            Scene scene = new Scene((Parent) loader.load());
            popupController = loader.getController();
            // "Buscar actualizaciones" del popup corre el callback de setOnCheckUpdates.
            popupController.setOnCheckUpdates(() -> { if (onCheckUpdates != null) onCheckUpdates.run(); });

            URL css = getClass().getResource("/gt/asistec/toolbox/css/dark-theme.css");
            // The stylesheet is optional. A missing resource leaves the scene unstyled instead of
            // failing.
            if (css != null) {
                scene.getStylesheets().add(css.toExternalForm());
            }
            ThemeAccent.apply(scene);
            // A transparent scene fill is needed together with StageStyle.TRANSPARENT; otherwise
            // the scene paints an opaque background behind the content.
            scene.setFill(Color.TRANSPARENT);

            Stage s = new Stage(StageStyle.TRANSPARENT);
            s.setScene(scene);
            s.setAlwaysOnTop(true);
            s.setResizable(false);
            AppIcon.apply(s);

            return s;
        } catch (Exception e) {
            throw new RuntimeException("Error creando ventana popup", e);
        }
    }

    private void positionNearTray(Stage stage) {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        double pw   = stage.getWidth();
        double ph   = stage.getHeight();
        double margin = 16;

        double x;
        double y;

        switch (PlatformUtil.CURRENT) {
            case MAC -> {
                // Top-right, below the system menu bar (~28px)
                x = screen.getMaxX() - pw - margin;
                y = screen.getMinY() + 28;
            }
            case LINUX -> {
                // Top when there is a taskbar on the top; bottom-right otherwise
                x = screen.getMaxX() - pw - margin;
                // On Linux, a positive visual minY means a top panel reserves space. For example,
                // a 32px panel gives minY 32, so y = 40.
                double taskbarTop = screen.getMinY();
                y = (taskbarTop > 0)
                    ? taskbarTop + 8
                    : screen.getMaxY() - ph - margin;
            }
            default -> {
                // En Windows el usuario puede acomodar la barra en CUALQUIER borde
                // (no solo abajo). Posiciona la ventana del popup cerca de los
                // íconos del tray según dónde quedó libre el visual bounds.
                Point2D p = trayCorner(pw, ph, margin);
                x = p.getX();
                y = p.getY();
            }
        }

        // Clamp to visible bounds
        x = Math.max(screen.getMinX(), Math.min(x, screen.getMaxX() - pw));
        y = Math.max(screen.getMinY(), Math.min(y, screen.getMaxY() - ph));

        stage.setX(x);
        stage.setY(y);
    }

    /**
     * Calcula la esquina (JavaFX) donde caen los íconos del tray de sistema, según
     * dónde quedó libre la barra de tareas — usando bounds vs visualBounds de la
     * pantalla primaria, así funciona con la barra a la izquierda, arriba o derecha.
     */
    public static Point2D trayCorner(double w, double h, double margin) {
        Screen s = Screen.getPrimary();
        // Uses the primary screen only; the overload below holds the logic.
        return trayCorner(s.getBounds(), s.getVisualBounds(), w, h, margin);
    }

    /**
     * Núcleo puro (testeable en cualquier SO): esquina para una ventana de {@code w}x{@code h}
     * según la reserva de la barra de tareas, = diferencia entre bounds y visualBounds.
     * Convención Windows/JavaFX (Y hacia abajo, origen arriba-izquierda).
     */
    public static Point2D trayCorner(Rectangle2D bounds, Rectangle2D visual,
                                     double w, double h, double margin) {
        // A visual edge moved inward from the full bounds marks where the taskbar sits. For
        // example, with bounds 0..1920, visual 48..1920, w 300 and margin 16, x = 64. With no left
        // reservation, x = 1920 - 300 - 16 = 1604. A right-edge taskbar only shrinks visual maxX,
        // which this branch already uses.
        boolean left   = visual.getMinX() > bounds.getMinX();
        boolean top    = visual.getMinY() > bounds.getMinY();
        // Se pega al borde donde está la barra; si no hay reserva, a la derecha/abajo.
        double x = left ? visual.getMinX() + margin : visual.getMaxX() - w - margin;
        double y = top  ? visual.getMinY() + margin : visual.getMaxY() - h - margin;
        return new Point2D(x, y);
    }

    private Image loadTrayIcon() {
        URL iconUrl = getClass().getResource("/gt/asistec/toolbox/images/tray-icon.png");
        if (iconUrl != null) {
            // En macOS generamos un ÚNICO ícono con forma de plantilla: la barra lo
            // recolorea sola (claro/oscuro) y el badge se dibuja sobre la misma
            // plantilla. Si la plantilla no se logra generar, caemos al ícono de
            // color: nunca deja de aparecer.
            if (esMac()) {
                try {
                    // plantillaMac is assigned only when this succeeds. On any exception it stays
                    // null, and badges take the AWT drawing path below.
                    plantillaMac = MacMenuBarIcon.plantilla(ImageIO.read(iconUrl), MacMenuBarIcon.LADO);
                    return plantillaMac;
                } catch (Exception e) {
                    System.err.println("[ToolBox] ícono plantilla de Mac no disponible, se usa el de color: " + e);
                }
            }
            return Toolkit.getDefaultToolkit().getImage(iconUrl);
        }
        return generateFallbackIcon();
    }

    private static boolean esMac() {
        return PlatformUtil.CURRENT == PlatformUtil.OS.MAC;
    }

    /**
     * Generates a minimal placeholder tray icon when the resource is missing.
     */
    private Image generateFallbackIcon() {
        int size = 32;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new java.awt.Color(0x1E6FD9));
        g.fillRoundRect(0, 0, size, size, 8, 8);
        g.setColor(java.awt.Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 18));
        FontMetrics fm = g.getFontMetrics();
        // Centres the glyph in the 32px square. The baseline at (size + ascent - descent) / 2
        // places the glyph's visible height in the middle.
        g.drawString("A", (size - fm.stringWidth("A")) / 2,
                (size + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
        return img;
    }

    /**
     * Draws a numeric badge over the base icon.
     */
    private Image generateBadgeIcon(Image base, int count) {
        // En macOS el ícono es una plantilla: la insignia la dibuja MacMenuBarIcon
        // sobre la misma plantilla.
        if (plantillaMac != null) {
            return MacMenuBarIcon.conInsignia(plantillaMac, count);
        }
        int size = 32;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The base image is scaled to 32x32 whatever its source size.
        g.drawImage(base, 0, 0, size, size, null);

        // Red badge circle
        int bSize = 13;
        // A 13px circle inset 1px from the top-right corner: bx = 32 - 13 - 1 = 18, so it spans
        // pixels 18..30.
        int bx = size - bSize - 1;
        int by = 1;
        g.setColor(new java.awt.Color(0xC0392B));
        g.fillOval(bx, by, bSize, bSize);

        g.setColor(java.awt.Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 8));
        // Counts above 9 become "9+" so the label fits the 13px circle. Zero and negative counts
        // are drawn as given.
        String label = count > 9 ? "9+" : String.valueOf(count);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(label,
                bx + (bSize - fm.stringWidth(label)) / 2,
                by + bSize - fm.getDescent() - 1);

        g.dispose();
        return img;
    }
}
