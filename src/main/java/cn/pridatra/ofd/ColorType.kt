package cn.pridatra.ofd

import java.awt.Color

enum class ColorType {
    GRAY,
    RGB {
        override fun getColor(value: String, alpha: Int): Color {
            // Expects three space-separated integers; Color rejects any component or alpha outside
            // 0–255.
            val (r, g, b) = value.split(" ").map(String::toInt)
            return Color(r, g, b, alpha)
        }

    },
    CMYK;

    open fun getColor(value: String, alpha: Int): Color {
        TODO("Not yet implemented")
    }

}
