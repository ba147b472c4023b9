/*
 * Rasterizes pages of graphics into AWT BufferedImages through a korim Context2d. Each page
 * accepts a BufferedImageVisitor, which receives each graphic through visit. visit wraps the
 * drawing in a saved context state that is positioned at the graphic's boundary and transformed by
 * its ctm. The page and the visitor share one scale factor, so page units map straight to pixels.
 * convert stacks the rendered pages vertically into one image.
 */
package cn.pridatra.ofd

import com.soywiz.korim.awt.AwtContext2dRender
import com.soywiz.korim.awt.AwtNativeImage
import com.soywiz.korim.awt.toBMP32
import com.soywiz.korim.bitmap.NativeImage
import com.soywiz.korim.color.Colors
import com.soywiz.korim.color.RGBA
import com.soywiz.korim.format.readNativeImage
import com.soywiz.korim.vector.Context2d
import com.soywiz.korma.geom.vector.cubicTo
import com.soywiz.korma.geom.vector.lineTo
import com.soywiz.korma.geom.vector.moveTo
import org.apache.pdfbox.jbig2.JBIG2ImageReader
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi
import org.apache.pdfbox.jbig2.io.DefaultInputStreamFactory
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking

/**
 * The constructor scales the context once and paints a white background, so this must run before
 * any graphic is drawn.
 */
class BufferedImageVisitor(val g: Context2d, scale: Double) : Visitor {

    init {
        g.scale(scale)
        g.fillStyle = Colors.WHITE
        g.fillRect(0, 0, g.width, g.height)
    }

    /**
     * The context is translated to the boundary origin before the ctm is applied, so the ctm works
     * in the graphic's local coordinates. Restoring in finally keeps a graphic's transform, line
     * width and styles from leaking into the next graphic, even if block throws.
     */
    private fun draw(graphic: Graphic, block: () -> Unit) {
        g.save()
        try {
            // korim fills a glyph through the current path, so each graphic starts on a fresh one.
            g.beginPath()
            g.translate(graphic.boundary.point.x, graphic.boundary.point.y)
            g.transform(
                graphic.ctm.a,
                graphic.ctm.b,
                graphic.ctm.c,
                graphic.ctm.d,
                graphic.ctm.e,
                graphic.ctm.f
            )
            g.lineWidth = graphic.lineWidth
            block()
        } finally {
            g.restore()
        }
    }

    /**
     * Path commands map one to one onto korim path calls, and the path is only stroked, never
     * filled.
     */
    private fun drawPathObject(graphic: Graphic.PathObject) {
        g.strokeStyle =
            RGBA(
                graphic.strokeColor.red,
                graphic.strokeColor.green,
                graphic.strokeColor.blue,
                graphic.strokeColor.alpha
            )
        g.beginPath()
        graphic.paths.forEach {
            when (it) {
                is Path.M -> g.moveTo(it.point)
                is Path.L -> g.lineTo(it.point)
                is Path.B -> g.cubicTo(it.controlPoint1, it.controlPoint2, it.point)
                is Path.C -> g.close()
            }
        }
        g.stroke()
    }

    private fun drawImageObject(graphic: Graphic.ImageObject) {
        // The image reads run inside runBlocking, so this call blocks until the image is decoded.
        runBlocking {
            val nativeImage: NativeImage =
                if (graphic.multiMedia.format.toUpperCase() == "JB2") {
                    val reader = JBIG2ImageReader(JBIG2ImageReaderSpi())
                    val bytes = graphic.multiMedia.file.readAll()
                    val inputStream = ByteArrayInputStream(bytes)
                    val disf = DefaultInputStreamFactory()
                    val iis = disf.getInputStream(inputStream)
                    reader.setInput(iis)
                    // Only the first image (index 0) of the JBIG2 stream is read.
                    val image = reader.read(0, reader.defaultReadParam)
                    AwtNativeImage(image)
                } else {
                    graphic.multiMedia.file.readNativeImage()
                }
            val (_, width, height) = graphic.boundary
            // the context is already translated to the boundary origin
            g.strokeText(" ", 0.0, 0.0)
            // The image is stretched to the boundary's width and height through the transform, as
            // korim draws an image's size in whole units.
            g.scale(width / nativeImage.width, height / nativeImage.height)
            // For example, a boundary 50 units wide with a 500-pixel image gives a scale of 0.1,
            // so the image spans exactly 50 units from the origin.
            g.drawImage(nativeImage, 0.0, 0.0)
        }
    }

    private fun drawTextObject(graphic: Graphic.TextObject) {
        g.fillStyle = RGBA(
            graphic.fillColor.red,
            graphic.fillColor.green,
            graphic.fillColor.blue,
            graphic.fillColor.alpha
        )
        g.strokeStyle =
            RGBA(
                graphic.strokeColor.red,
                graphic.strokeColor.green,
                graphic.strokeColor.blue,
                graphic.strokeColor.alpha
            )
        g.fontName = graphic.font.fontName
        g.fontSize = graphic.font.size.toDouble()
        // Each text code is drawn at its own point, relative to the translated and transformed
        // origin set up in draw.
        graphic.textCode.forEach {
            with(it) {
                g.fillText(text, point.x, point.y)
            }
        }
    }

    override fun visit(graphic: Graphic) {
        draw(graphic) {
            when (graphic) {
                is Graphic.PathObject -> drawPathObject(graphic)
                is Graphic.ImageObject -> drawImageObject(graphic)
                is Graphic.TextObject -> drawTextObject(graphic)
            }
        }

    }

    companion object {
        fun <T> convertFromList(
            pages: List<Page>,
            scale: Double = 1.0.mmToPixels(),
            imageType: Int = BufferedImage.TYPE_INT_ARGB_PRE,
            block: (List<BufferedImage>) -> T
        ): T {
            val images = pages.map { page ->
                val (_, w, h) = page.physicalBox
                // Sizes are truncated to whole pixels. For example, a width of 210 at scale 4
                // gives 840, and 210.3 at scale 4 also gives 841 after truncating 841.2.
                val realWidth = (w * scale).toInt()
                val realHeight = (h * scale).toInt()
                val bufferedImage = BufferedImage(realWidth, realHeight, imageType)
                val context2d = Context2d(AwtContext2dRender(bufferedImage))
                page.accept(BufferedImageVisitor(context2d, scale))
                // Disposing happens before the image is returned, so the image is complete when
                // block sees it.
                context2d.dispose()
                bufferedImage
            }
            return block(images)
        }

        fun <T> convert(
            pages: List<Page>,
            scale: Double = 1.0.mmToPixels(),
            imageType: Int = BufferedImage.TYPE_INT_ARGB_PRE,
            block: (BufferedImage) -> T
        ): T {
            return convertFromList(pages, scale, imageType) { images ->
                // An empty page list makes maxBy throw.
                val realWidth = images.maxBy { it.width }.width
                // The combined image is as wide as the widest page and as tall as all pages
                // together.
                val realHeight = images.sumBy { it.height }
                val image = BufferedImage(realWidth, realHeight, imageType)
                val g = Context2d(AwtContext2dRender(image))
                images.forEachIndexed { index, pageImage ->
                    val y = images.subList(0, index).sumBy { it.height }
                    // Each page is drawn at width realWidth, so a narrower page is stretched to
                    // the full width.
                    g.drawImage(pageImage.toBMP32(), 0, y, realWidth, pageImage.height)
                }
                g.dispose()
                block(image)
            }
        }
    }

}
