/*
 * Checks that trayCorner puts a 300×200 popup, with a 16-pixel margin, in the corner next to the
 * taskbar, where the taskbar is read from the gap between the full 1920×1080 screen and the visual
 * bounds.
 */
package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.*;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

import org.junit.jupiter.api.Test;

class TrayServiceTest {

    /**
     * Builds the visual bounds from corner coordinates; the full screen is always 1920×1080.
     */
    static Point2D esquina(double minX, double minY, double maxX, double maxY) {
        return TrayService.trayCorner(new Rectangle2D(0, 0, 1920, 1080),
                new Rectangle2D(minX, minY, maxX - minX, maxY - minY), 300, 200, 16);
    }

    @Test
    void popupGoesToTheCornerWhereTheTaskbarSits() {
        // Bottom taskbar: x = 1920−300−16 = 1604 and y = 1040−200−16 = 824. Left taskbar: x =
        // 48+16 = 64. Top taskbar: y = 40+16 = 56.
        assertEquals(new Point2D(1604, 824), esquina(0, 0, 1920, 1040));   // abajo
        assertEquals(new Point2D(1556, 824), esquina(0, 0, 1872, 1040));   // abajo y derecha
        assertEquals(new Point2D(64, 864), esquina(48, 0, 1920, 1080));    // izquierda
        assertEquals(new Point2D(1604, 56), esquina(0, 40, 1920, 1080));   // arriba
    }
}
