package gt.asistec.toolbox.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MacMenuBarIconTest {

    static int alfa(BufferedImage img, int x, int y) {
        return img.getRGB(x, y) >>> 24;
    }

    static int[] pixels(BufferedImage img) {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    @Test
    void templateAlphaFollowsHowDarkThePixelIs() {
        BufferedImage logo = new BufferedImage(5, 1, BufferedImage.TYPE_INT_ARGB);
        int[] argb = {0xFFFFFFFF, 0xFF000000, 0xFF9B9B9B, 0xFFFF0000, 0x00000000};
        for (int x = 0; x < 5; x++) logo.setRGB(x, 0, argb[x]);
        BufferedImage t = MacMenuBarIcon.plantilla(logo, 5);
        // only the first row matters: the 1-pixel-high logo is stretched
        assertArrayEquals(new int[]{0, 255, 128, 255, 0},
                new int[]{alfa(t, 0, 0), alfa(t, 1, 0), alfa(t, 2, 0), alfa(t, 3, 0), alfa(t, 4, 0)});
        assertEquals(44, MacMenuBarIcon.plantilla(new BufferedImage(300, 300, BufferedImage.TYPE_INT_ARGB),
                MacMenuBarIcon.LADO).getWidth());
    }

    @Test
    void badgeIsAnOpaqueCircleWithCutOutDigitsAndAClearHalo() {
        BufferedImage t = new BufferedImage(44, 44, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 44; y++) for (int x = 0; x < 44; x++) t.setRGB(x, y, 0xFF000000);
        BufferedImage b = MacMenuBarIcon.conInsignia(t, 3);
        assertEquals(255, alfa(b, 0, 43));          // the template stays outside the badge
        assertEquals(0, alfa(b, 20, 11));           // halo left of the circle (columns 21..43)
        assertEquals(255, alfa(b, 32, 1));          // circle above the digit
        int huecos = 0;
        for (int y = 4; y < 20; y++) for (int x = 25; x < 40; x++) if (alfa(b, x, y) == 0) huecos++;
        assertTrue(huecos > 10, "digit cut out of the circle: " + huecos);

        assertArrayEquals(pixels(MacMenuBarIcon.conInsignia(t, 10)), pixels(MacMenuBarIcon.conInsignia(t, 57)));
        assertFalse(Arrays.equals(pixels(MacMenuBarIcon.conInsignia(t, 9)), pixels(MacMenuBarIcon.conInsignia(t, 10))));
        assertArrayEquals(pixels(MacMenuBarIcon.conInsignia(t, 0)), pixels(MacMenuBarIcon.conInsignia(t, -4)));
    }
}
