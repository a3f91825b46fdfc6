package gt.asistec.toolbox.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {

    @Test
    void comparesDottedNumbersByValue() {
        assertTrue(VersionComparator.isNewer("1.10", "1.9"));
        assertFalse(VersionComparator.isNewer("1.9", "1.10"));
        assertFalse(VersionComparator.isNewer("2.0", "2.0.0"));
        assertTrue(VersionComparator.isNewer("2.0.1", "2.0"));
        assertTrue(VersionComparator.isNewer("1.0", null));
        assertFalse(VersionComparator.isNewer(null, "1.0"));
    }

    @Test
    void strictlyNumericMeansDigitsAndDotsOnly() {
        assertTrue(VersionComparator.isStrictlyNumeric("1.2.10"));
        assertFalse(VersionComparator.isStrictlyNumeric("1.2-beta"));
        assertFalse(VersionComparator.isStrictlyNumeric("1..2"));
        assertFalse(VersionComparator.isStrictlyNumeric(""));
    }
}
