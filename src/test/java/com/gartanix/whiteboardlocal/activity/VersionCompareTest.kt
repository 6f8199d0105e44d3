/*
 * Pins MainActivity.compareVersion's ordering by asserting only the sign of its result on five
 * version pairs, using an instance made with the plain constructor.
 */
package com.gartanix.whiteboardlocal.activity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rule MainActivity uses to decide whether an offered version is newer. */
@RunWith(RobolectricTestRunner::class)
class VersionCompareTest {
    @Test fun baseVersionDecidesNumericallyThenBuildAndUnparsableCountsAsZero() {
        val main = MainActivity()
        // 1.1.5 ranks below 1.2.0 despite its later build number, so the part before the brackets
        // decides first.
        assertTrue(main.compareVersion("1.1.5(20260901)", "1.2.0(20250101)") < 0)
        assertTrue(main.compareVersion("1.1.10(20260901)", "1.1.9(20260901)") > 0)
        assertTrue(main.compareVersion("1.1.5(20260901)", "1.1.5(20260902)") < 0)
        // A suffix after the bracketed build changes nothing here.
        assertEquals(0, main.compareVersion("1.1.5(20260901)-alpha", "1.1.5(20260901)"))
        // A version with no bracketed build ranks below even 0.0.1(1).
        assertTrue(main.compareVersion("1.1.5", "0.0.1(1)") < 0)
    }
}
