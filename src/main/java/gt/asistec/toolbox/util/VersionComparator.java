/*
 * Compares dotted version strings part by part: numerically when both parts are digits, by plain
 * string order otherwise. The shorter version is padded with "0" parts.
 */
package gt.asistec.toolbox.util;

import java.math.BigInteger;

/** Comparación de versiones por partes separadas por punto ("1.10" es más nueva que "1.9"). */
public final class VersionComparator {

    private VersionComparator() {}

    /** ¿{@code a} es estrictamente más nueva que {@code b}? Sin {@code a} nunca; sin {@code b}, sí. */
    public static boolean isNewer(String a, String b) {
        if (a == null || a.isBlank()) return false;
        if (b == null || b.isBlank()) return true;
        return compare(a.trim(), b.trim()) > 0;
    }

    /** Solo números separados por puntos: "1.2.10" sí; "1.2-beta" o "" no. */
    public static boolean isStrictlyNumeric(String v) {
        return v != null && v.matches("\\d+(\\.\\d+)*");
    }

    static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Missing parts count as "0", so "1.2" equals "1.2.0"; "1.10" vs "1.9" compares 10 with 9
        // and returns a positive result. BigInteger avoids overflow on long digit runs.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c = x.matches("\\d+") && y.matches("\\d+")
                    ? new BigInteger(x).compareTo(new BigInteger(y))
                    : x.compareTo(y);
            if (c != 0) return c;
        }
        return 0;
    }
}
