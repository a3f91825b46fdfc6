/*
 * Turns a download progress snapshot into a one-line status text: size downloaded, then total,
 * speed and time left, each added only when its value makes sense. size formats bytes in binary
 * units and time formats seconds.
 */
package gt.asistec.toolbox.util;

import gt.asistec.toolbox.service.DownloadService;

import java.util.Locale;

/** Línea de estadísticas bajo la barra de progreso de una descarga. */
public final class DownloadFormat {

    private DownloadFormat() {}

    /** "12.3 MB de 45.6 MB · 1.2 MB/s · quedan 27 s" (sin total: "12.3 MB · 1.2 MB/s"). */
    public static String stats(DownloadService.Progress p) {
        if (p == null) return "";
        StringBuilder sb = new StringBuilder(size(p.done()));
        if (p.total() > 0) sb.append(" de ").append(size(p.total()));
        if (p.bytesPerSecond() > 0) sb.append(" · ").append(size(Math.round(p.bytesPerSecond()))).append("/s");
        long s = p.secondsLeft();
        // Time left needs a non-negative estimate and an unfinished download; with an unknown
        // total of 0, done < total is false, so it is left out.
        if (s >= 0 && p.done() < p.total()) sb.append(" · quedan ").append(time(s));
        return sb.toString();
    }

    /**
     * Locale.ROOT keeps the decimal point a dot; e.g. 1536 bytes gives 1536 / 1024.0 = 1.5, shown
     * as "1.5 KB".
     */
    static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    static String time(long s) {
        if (s < 60) return s + " s";
        if (s < 3600) return (s / 60) + " min " + (s % 60) + " s";
        return (s / 3600) + " h " + (s % 3600 / 60) + " min";
    }
}
