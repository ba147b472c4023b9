/*
 * Shows an image icon in a label that a scroll pane scrolls in fixed 10-pixel steps, never
 * stretching it to the viewport, so the image keeps its preferred size.
 */
package cn.pridatra.ofd

import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.Scrollable

class ScrollableLabel(icon: ImageIcon) : JLabel(icon), Scrollable {
    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

    override fun getScrollableUnitIncrement(r: Rectangle?, orientation: Int, direction: Int) = 10

    override fun getScrollableBlockIncrement(r: Rectangle?, orientation: Int, direction: Int) = 10

    override fun getScrollableTracksViewportWidth() = false

    override fun getScrollableTracksViewportHeight() = false
}
