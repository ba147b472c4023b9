/*
 * Turns TextCode XML nodes into positioned text. parse reads each node's X and Y and its optional
 * DeltaX and DeltaY rules. deltas expands a rule into per-character offsets, delta sums them, and
 * parseText emits one TextCode per character, or a single one for the whole string when neither
 * rule is present.
 */
package cn.pridatra.ofd

import com.soywiz.korio.serialization.xml.Xml
import com.soywiz.korma.geom.Point
import com.soywiz.kds.reader

/**
 * 文字代码([TextObject] 的 TextCode 子元素)
 * @param point 文字基点(绝对坐标)
 * @param text 文字内容
 */
data class TextCode(val point: Point, val text: String) {

  companion object {
    private const val G = "g"

    fun parse(nodes: Iterable<Xml>): List<TextCode> {

      // 第 index 个字符相对基点的累计偏移,超出规则长度时按最后一个偏移延续
      fun delta(deltas: List<Double>, index: Int): Double {
        // Index 0 reads the leading 0.0, so the first character sits on the base point. Past the
        // list, the last offset repeats: with deltas [0, 5, 3], index 2 gives 8 and index 3 gives
        // 8 + 1*3 = 11.
        return when {
          deltas.isEmpty() -> 0.0

          index < deltas.size -> {
            val subList = deltas.subList(0, index + 1)
            subList.sum()
          }

          else -> deltas.sum() + (index + 1 - deltas.size) * deltas.last()
        }
      }

      fun deltas(deltaRule: String?, limit: Int): List<Double> {
        if (deltaRule.isNullOrBlank()) return emptyList()
        val deltaDetails: Sequence<Double> = sequence {
          yield(0.0) // 初始偏差
          with(deltaRule.split(" ").filterNot { it.isBlank() }.reader()) {
            while (hasMore) {
              val deltaP: String = read()
              if (G == deltaP) {
                val len = read().toInt()
                val delta = read().toDouble()
                repeat(len) { yield(delta) }
              } else {
                yield(deltaP.toDouble())
              }
            }
          }
        }
        // 只需覆盖文字长度内的偏移
        return deltaDetails.take(limit).toList()
      }

      fun parseText(x: Double, y: Double, text: String, deltaXRule: String?, deltaYRule: String?): List<TextCode> {
        if (deltaXRule.isNullOrBlank() && deltaYRule.isNullOrBlank()) {  // 一次性输出全部文字
          return listOf(TextCode(Point(x, y), text))
        }
        val deltaXs = deltas(deltaXRule, text.length)
        val deltaYs = deltas(deltaYRule, text.length)
        return text.mapIndexed { index, c ->
          val deltaX = delta(deltaXs, index)
          val deltaY = delta(deltaYs, index)
          TextCode(Point(x + deltaX, y + deltaY), c.toString())
        }
      }

      return nodes.map { node ->
        val x = node.attribute("X")!!.toDouble()
        val y = node.attribute("Y")!!.toDouble()
        val deltaXRule = node.attribute("DeltaX")
        val deltaYRule = node.attribute("DeltaY")
        val text = node.text
        parseText(x, y, text, deltaXRule, deltaYRule)
      }.flatten()
    }
  }
}
