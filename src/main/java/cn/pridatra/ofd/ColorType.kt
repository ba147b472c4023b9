package cn.pridatra.ofd

import java.awt.Color

enum class ColorType {
    GRAY {
        override fun getColor(value: String, alpha: Int): Color {
            // One integer 0–255 serves for red, green and blue alike.
            val gray = value.toInt()
            return Color(gray, gray, gray, alpha)
        }
    },
    RGB {
        override fun getColor(value: String, alpha: Int): Color {
            // Expects three space-separated integers; Color rejects any component or alpha outside
            // 0–255.
            val (r, g, b) = value.split(" ").map(String::toInt)
            return Color(r, g, b, alpha)
        }

    },
    CMYK {
        override fun getColor(value: String, alpha: Int): Color {
            // Four space-separated integers c m y k, each 0–255.
            val (c, m, y, k) = value.split(" ").map(String::toInt)
            return Color((255 - c) * (255 - k) / 255, (255 - m) * (255 - k) / 255, (255 - y) * (255 - k) / 255, alpha)
        }
    };

    abstract fun getColor(value: String, alpha: Int): Color

}
