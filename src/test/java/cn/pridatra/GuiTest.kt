/*
 * Drives the Swing file picker and the command-line entry point end to end. Each test polls for
 * windows rather than waiting on events. waitFor retries a lookup up to 200 times, 100 ms apart,
 * about 20 seconds in all. Viewer windows are recognised by a title made of the file path followed
 * by viewerSize. closeWindows disposes of every window after each test so that frames do not leak
 * into the next one.
 */
package cn.pridatra

import cn.pridatra.ofd.mmToPixels
import java.awt.Frame
import java.awt.Window
import java.awt.event.MouseEvent
import java.io.File
import java.lang.reflect.InvocationTargetException
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GuiTest {
    /**
     * Returns the first non-null result of find, or fails the test with an AssertionError once all
     * attempts are spent.
     */
    private fun <T : Any> waitFor(find: () -> T?): T {
        repeat(200) {
            find()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("timed out")
    }

    private fun frame(title: String) = waitFor { Frame.getFrames().firstOrNull { it.isShowing && it.title == title } }

    private fun openChooser(label: JLabel): JFileChooser {
        SwingUtilities.invokeLater {
            // The click is posted to the event thread with click count 1 at (1, 1), so the label's
            // own handler opens the chooser.
            label.dispatchEvent(MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false))
        }
        // The chooser is found by walking every showing window's component tree, because it may
        // sit inside a dialog.
        return waitFor {
            Window.getWindows().filter { it.isShowing }.flatMap(::descendants)
                .filterIsInstance<JFileChooser>().firstOrNull()
        }
    }

    private fun descendants(c: java.awt.Component): List<java.awt.Component> =
        listOf(c) + ((c as? java.awt.Container)?.components?.flatMap(::descendants) ?: emptyList())

    /** Sizes the command-line and picker viewers give sample.ofd: all pages at screen resolution. */
    private val viewerSize = listOf(210, 140, 50).map { (it * 1.0.mmToPixels()).toInt() }
        .let { (width, page1, page2) -> "(${width}x${page1 + page2})" }

    @After
    fun closeWindows() = Window.getWindows().forEach { it.dispose() }

    @Test
    fun pickerOpensTheChosenFileInAViewer() {
        SwingUtilities.invokeAndWait { GUI.show() }
        val picker = frame("OFD发票阅读器") as JFrame
        val label = descendants(picker).filterIsInstance<JLabel>().first()

        val cancelled = openChooser(label)
        // The chooser must offer only the "ofd" extension.
        assertArrayEquals(arrayOf("ofd"), (cancelled.fileFilter as FileNameExtensionFilter).extensions)
        SwingUtilities.invokeLater { cancelled.cancelSelection() }
        // After a cancel the chooser must close while the picker stays displayable.
        waitFor { cancelled.takeIf { !it.isShowing } }
        assertTrue(picker.isDisplayable)

        val chooser = openChooser(label)
        val file = File(sample("sample.ofd"))
        SwingUtilities.invokeLater {
            chooser.selectedFile = file
            chooser.approveSelection()
        }
        // An approved file must open a viewer whose title uses the canonical path.
        frame("${file.canonicalPath} $viewerSize")
        // The picker is disposed once the viewer is open.
        waitFor { picker.takeIf { !it.isDisplayable } }
    }

    private fun commandLine(vararg args: String) {
        try {
            // GUICommandKt.main is called through reflection, so reflection wraps whatever main
            // throws.
            Class.forName("cn.pridatra.GUICommandKt").getMethod("main", Array<String>::class.java)
                .invoke(null, args)
        } catch (e: InvocationTargetException) {
            // Rethrows the real exception so that callers can check its type and message.
            throw e.cause!!
        }
    }

    @Test
    fun commandLineViewerShowsTheFileOrNamesWhatIsWrong() {
        commandLine(sample("sample.ofd"))
        frame("${sample("sample.ofd")} $viewerSize")

        // Three bad inputs: no argument, a file that is not .ofd, and a missing .ofd. Each must
        // raise an IllegalArgumentException with exactly the listed message.
        for ((args, message) in listOf(
            arrayOf<String>() to "请指明需要处理的ofd文件",
            arrayOf(sample("notes.txt")) to "${sample("notes.txt")}文件不存在",
            arrayOf(sample("none.ofd")) to "${sample("none.ofd")}文件不存在"
        )) {
            val error = runCatching { commandLine(*args) }.exceptionOrNull()
            assertEquals(message, (error as IllegalArgumentException).message)
        }
    }
}
