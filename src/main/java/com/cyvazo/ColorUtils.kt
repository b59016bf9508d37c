/*
 * Color helpers on packed ARGB ints that pick black or white over a color, format a color as hex,
 * average the non-transparent pixels of an array and blend two colors; they share no state.
 */
package com.cyvazo

import android.graphics.Color

internal fun Int.contrastingColor(): Int {
    // Perceived brightness with integer weights scaled by 1000
    return if ((Color.red(this) * 299 + Color.green(this) * 587 + Color.blue(this) * 114) / 1000 >= 128) {
        Color.BLACK
    } else {
        Color.WHITE
    }
}

internal fun Int.toHexString(): String {
    // Alpha comes first, so opaque red prints as #FFFF0000.
    return String.format("#%08X", this and 0xFFFFFFFF.toInt())
}

internal fun IntArray.averageColor(): Int? {
    var red = 0
    var green = 0
    var blue = 0
    var validPixels = 0
    forEach { color ->
        if (Color.alpha(color) != 0) {
            red += Color.red(color)
            green += Color.green(color)
            blue += Color.blue(color)
            validPixels++
        }
    }
    return if (validPixels == 0) {
        null
    } else {
        Color.rgb(red / validPixels, green / validPixels, blue / validPixels)
    }
}

/**
 * ratio weights color1: 1 returns color1's channels and 0 returns color2's; channels are truncated
 * and alpha is always opaque.
 */
internal fun blendColors(color1: Int, color2: Int, ratio: Float = 0.5f): Int {
    val inverseRatio = 1f - ratio
    val r: Int = (Color.red(color1) * ratio + Color.red(color2) * inverseRatio).toInt()
    val g: Int = (Color.green(color1) * ratio + Color.green(color2) * inverseRatio).toInt()
    val b: Int = (Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio).toInt()
    return Color.argb(0xFF, r, g, b)
}
