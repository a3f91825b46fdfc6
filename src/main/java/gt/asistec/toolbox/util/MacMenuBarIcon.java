package gt.asistec.toolbox.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Icono de menubar de macOS con insignia de notificaciones, listo para usar como
 * plantilla (template image).
 *
 * <p>La barra de menús de macOS usa íconos monocromos: sólo cuenta la alfa de cada
 * píxel. El logo a color se convierte en silueta según su brillo (lo claro queda
 * opaco, lo oscuro más transparente). Luego se le superpone la insignia de
 * notificaciones arriba a la derecha, recortando (dejando transparente) un halo
 * alrededor para que el número se lea sobre la silueta.
 */
public final class MacMenuBarIcon {

    /** Lado por defecto del ícono en píxeles. */
    public static final int LADO = 44;

    private MacMenuBarIcon() {}

    /**
     * Genera la plantilla ya redimensionada, con alfa según el brillo del original.
     */
    public static BufferedImage plantilla(BufferedImage logo, int lado) {
        // The logo is first scaled to lado×lado with bicubic filtering, so the brightness pass
        // below touches only lado² pixels, not the original's.
        BufferedImage chico = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = chico.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(logo, 0, 0, lado, lado, null);
        g.dispose();

        BufferedImage out = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < lado; y++) {
            for (int x = 0; x < lado; x++) {
                int argb = chico.getRGB(x, y);
                int alpha = (argb >>> 24) & 0xff;
                int red = (argb >> 16) & 0xff;
                int green = (argb >> 8) & 0xff;
                int blue = argb & 0xff;
                // Using the smallest channel means a pixel counts as light only if all three
                // channels are high; pure red (min 0) keeps its full alpha.
                int min = Math.min(red, Math.min(green, blue));
                // Silueta = brillo: blanco -> opaco; cuanto más oscuro, más transparente.
                double noBlanco = Math.max(0.0, Math.min(1.0, (255 - min) / 200.0));
                // Factor = (255 − min) / 200, clamped to 0..1. min 255 gives 0 and alpha 0. min
                // 155 with alpha 255 gives 0.5 and a = 128 (127.5 rounded). Any min of 55 or less
                // keeps the original alpha.
                int a = (int) Math.round(alpha * noBlanco);
                // El color no importa: macOS lo reemplaza; sólo cuenta la alfa.
                out.setRGB(x, y, a << 24);
            }
        }
        return out;
    }

    /**
     * Sobrepone la insignia (círculo + contador) sobre la plantilla, arriba a la
     * derecha, recortando un halo alrededor para que el número se lea sobre la silueta.
     *
     * @param plantilla salida de {@link #plantilla}
     * @param count número a mostrar (mayor a 9 se muestra como "9+")
     */
    public static BufferedImage conInsignia(BufferedImage plantilla, int count) {
        int lado = plantilla.getWidth();
        BufferedImage img = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        g.drawImage(plantilla, 0, 0, null);

        // Insignia arriba a la derecha, de algo más de la mitad del lado.
        int d = Math.round(lado * 0.52f);
        // With lado 44: d = round(22.88) = 23 and x = 21, so the badge covers columns 21..43 and
        // rows 0..22.
        int x = lado - d;
        int y = 0;

        // Halo: recorta la silueta (transparente) alrededor del círculo para aislar la
        // insignia visualmente.
        int margen = Math.max(2, lado / 16);
        // Clear sets covered pixels to fully transparent whatever lies beneath. With lado 44,
        // margen = max(2, 2) = 2, and the halo runs past the top and right edges, where drawing is
        // clipped.
        g.setComposite(AlphaComposite.Clear);
        g.fillOval(x - margen, y - margen, d + 2 * margen, d + 2 * margen);

        // Círculo de la insignia en silueta opaca.
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(Color.BLACK);
        g.fillOval(x, y, d, d);

        // Negative counts show as "0" and 10 or more as "9+". A count of 0 still draws a badge.
        String label = count > 9 ? "9+" : String.valueOf(Math.max(count, 0));
        // Dígitos llenando casi todo el círculo; con un solo dígito, más grande.
        Font font = new Font("SansSerif", Font.BOLD, Math.round(d * (label.length() > 1 ? 0.55f : 0.72f)));
        // Se convierte el número a su contorno (no texto) y se centra por su bounding box
        // real, y luego se recorta del círculo para que quede transparente.
        GlyphVector gv = font.createGlyphVector(g.getFontRenderContext(), label);
        // Visual bounds are the ink extent relative to the baseline origin (getY is negative).
        // Subtracting getX/getY puts the box's top-left at the centred spot, so centring does not
        // depend on font ascent or side bearings.
        Rectangle2D caja = gv.getVisualBounds();
        Shape numero = gv.getOutline(
                (float) (x + (d - caja.getWidth()) / 2.0 - caja.getX()),
                (float) (y + (d - caja.getHeight()) / 2.0 - caja.getY()));
        // The digits are cut out of the opaque circle, so in the template they show through as
        // transparent.
        g.setComposite(AlphaComposite.Clear);
        g.fill(numero);
        g.dispose();
        return img;
    }
}
