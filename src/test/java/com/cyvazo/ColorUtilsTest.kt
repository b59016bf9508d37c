/*
 * Checks the color extension functions against worked values: contrastingColor gives black on
 * yellow and white on dark navy, toHexString puts alpha first, averageColor skips fully
 * transparent entries and returns null when none remain, and blendColors mixes by weight.
 */
package com.cyvazo

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorUtilsTest {
    @Test
    fun colourHelpers() {
        assertEquals(Color.BLACK, Color.YELLOW.contrastingColor())
        assertEquals(Color.WHITE, Color.rgb(0, 0, 128).contrastingColor())

        // Alpha 0x80 comes before the red channel FF.
        assertEquals("#80FF0000", Color.argb(0x80, 0xFF, 0, 0).toHexString())

        // The transparent entry is left out: red averages (200+0)/2 = 100 and green (0+100)/2 =
        // 50.
        assertEquals(Color.rgb(100, 50, 0),
            intArrayOf(Color.rgb(200, 0, 0), Color.rgb(0, 100, 0), Color.TRANSPARENT).averageColor())
        assertNull(intArrayOf(Color.TRANSPARENT).averageColor())

        // The weight 0.75 applies to the first color: red 200×0.75 = 150 and green 200×0.25 = 50;
        // the expected result is opaque even though the first color's alpha is 0x10.
        assertEquals(Color.rgb(150, 50, 0), blendColors(Color.argb(0x10, 200, 0, 0), Color.rgb(0, 200, 0), 0.75f))
    }
}
