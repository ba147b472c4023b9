/*
 * Holds shared rendering defaults and converts millimetres to pixels through screen DPI, which is
 * read once, lazily; e.g. 25.4 mm at 96 DPI gives 96 pixels.
 */
package cn.pridatra.ofd

import java.awt.Color
import java.awt.Toolkit

val DEFAULT_CTM = CTM(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)

val DEFAULT_COLOR: Color = Color.BLACK

const val WHITESPACE = " "

const val DEFAULT_ALPHA = 0xFF

const val DEFAULT_LINE_WIDTH = 0.353

const val MM_PER_INCH = 25.4

val dpi by lazy { Toolkit.getDefaultToolkit().screenResolution }

fun Double.mmToPixels() = this / MM_PER_INCH * dpi
