/*
 * Opens a Swing window whose centered label lets the user pick an .ofd file when clicked. The
 * chosen file is read into memory and opened as a zip archive. DefaultPipeline then parses it into
 * a fresh Context. Whatever BufferedImageVisitor.convert produces from context.pages goes to
 * awtShowImage, titled with the file's canonical path.
 */
package cn.pridatra

import cn.pridatra.ofd.BufferedImageVisitor
import cn.pridatra.ofd.Context
import cn.pridatra.ofd.DefaultPipeline
import cn.pridatra.ofd.awtShowImage
import com.soywiz.korio.file.std.cachedToMemory
import com.soywiz.korio.file.std.localVfs
import com.soywiz.korio.file.std.openAsZip
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.runBlocking

class GUI : JFrame("OFD发票阅读器") {

    companion object {
        fun show() {
            val frame = GUI()
            val label = JLabel("点击面板选择OFD发票", JLabel.CENTER)
            val fileChooser = JFileChooser().apply {
                fileFilter = FileNameExtensionFilter("OFD文件", "ofd")
            }
            label.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(event: MouseEvent) {
                    runBlocking {
                        // Only an approved selection is processed; cancelling does nothing, so the
                        // window stays open for another click.
                        if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                            val file = fileChooser.selectedFile
                            val ofdVfs = localVfs(file).cachedToMemory()
                            val ofdZipVfs = ofdVfs.openAsZip()
                            val context = Context()
                            // parse fills the shared context, so context.pages is read only after
                            // it returns.
                            DefaultPipeline(context).parse(ofdZipVfs)
                            BufferedImageVisitor.convert(context.pages) {
                                awtShowImage(file.canonicalPath, it)
                            }
                            // The chooser window is disposed only after the images have been
                            // handed to awtShowImage.
                            frame.dispose()
                        }
                    }
                }
            })
            frame.add(label)
            frame.setSize(500, 500)
            frame.isVisible = true
            frame.setLocationRelativeTo(null)
        }
    }

}

fun main(args: Array<String>) {
    // main ignores its arguments and only builds and shows the window.
    GUI.show()
}
