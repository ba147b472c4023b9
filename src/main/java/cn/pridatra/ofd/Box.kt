/*
 * Models a rectangle as an origin point plus width and height, parsed from text and shifted by
 * another box's origin.
 */
package cn.pridatra.ofd

import com.soywiz.korma.geom.Point

data class Box(val point: Point, val width: Double, val height: Double) {
    companion object {
        fun build(content: String): Box {
            // Expects four single-space-separated numbers: "1 2 3 4" gives origin (1,2), width 3,
            // height 4; fewer values throw.
            val list = content.split(" ").map { it.toDouble() }
            return Box(Point(list[0], list[1]), list[2], list[3])
        }
    }

    /**
     * Sums both origins but keeps only other's size: this at (1,2) with other at (3,4), 5x6 gives
     * (4,6), 5x6.
     */
    fun correct(other: Box): Box {
        return Box(
            Point(point.x + other.point.x, point.y + other.point.y),
            other.width,
            other.height
        )
    }
}
