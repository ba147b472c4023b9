/*
 * Turns an abbreviated path string into a list of drawing operators: move, line, cubic Bézier and
 * close, each modeled as a subtype of one sealed class.
 */
package cn.pridatra.ofd

import com.soywiz.kds.ListReader
import com.soywiz.kds.reader
import com.soywiz.korma.geom.Point

/**
 * 路径
 */
sealed class Path(private val desc: String) {
    companion object {
        fun parse(abbreviatedData: String): List<Path> {
            return sequence {
                // Each point uses the next two tokens, x then y, parsed as doubles.
                fun ListReader<String>.readPoint() = Point(read().toDouble(), read().toDouble())
                // Splits on single spaces and drops blank pieces, so runs of spaces give no empty
                // tokens; e.g. "M 0  0 L 10 5 C" gives M(0,0), L(10,5), C().
                val reader = abbreviatedData.split(WHITESPACE).filter(String::isNotBlank).reader()
                while (reader.hasMore) {
                    yield(
                        when (val o = reader.read()) {
                            "M" -> M(reader.readPoint())
                            "B" -> B(reader.readPoint(), reader.readPoint(), reader.readPoint())
                            "L" -> L(reader.readPoint())
                            "C" -> C()
                            else -> TODO("不支持的图形操作符$o")
                        }
                    )
                }
            }.toList()
        }
    }

    /**
     * 将当前点移动到point
     */
    data class M(val point: Point) : Path("将当前点移动到point")

    /**
     * 线段:连接当前点到point, point变为当前点
     */
    data class L(val point: Point) : Path("线段:连接当前点到point, point变为当前点")

    /**
     * 三次贝塞尔曲线, point变为当前点
     */
    data class B(val controlPoint1: Point, val controlPoint2: Point, val point: Point) :
        Path("三次贝塞尔曲线, point变为当前点")

    /**
     * 线段:连接当前点到起始点
     */
    class C : Path("线段:连接当前点到起始点")

}
