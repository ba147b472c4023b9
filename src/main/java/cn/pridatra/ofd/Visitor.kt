/*
 * Declares the visitor side of the Graphic visitor pattern, plus a helper that displays a
 * BufferedImage in a scrollable Swing window.
 */
package cn.pridatra.ofd

import java.awt.BorderLayout
import java.awt.image.BufferedImage

import javax.swing.ImageIcon
import javax.swing.JFrame
import javax.swing.JScrollPane

/**
 * 访问者
 */
interface Visitor {
  /**
   * 访问
   * @param graphic 图形
   */
  fun visit(graphic: Graphic)
}

fun awtShowImage(title: String, image: BufferedImage): JFrame {
  return JFrame("$title (${image.width}x${image.height})").apply {
    val label = ScrollableLabel(ImageIcon(image))
    add(JScrollPane(label), BorderLayout.CENTER)
    // Closing the window disposes this frame instead of exiting the process.
    defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
    pack()
    setLocationRelativeTo(null)
    isVisible = true
  }
}
