/*
 * Checks OfdParser's rendering of sample OFD files into PNG bytes and base64 data URIs, both as
 * one image and page by page. It also checks BufferedImageVisitor on pages built by hand, and
 * loading an OFD from a local HTTP server. Expected pixels are given in millimetres, and scale
 * turns them into pixels at 4 px per mm.
 */
package cn.pridatra

import cn.pridatra.ofd.Box
import cn.pridatra.ofd.BufferedImageVisitor
import cn.pridatra.ofd.Graphic
import cn.pridatra.ofd.MultiMedia
import cn.pridatra.ofd.Page
import com.soywiz.korio.file.std.asMemoryVfsFile
import com.soywiz.korio.serialization.xml.Xml
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Resolves a file under test resources relative to the working directory. GuiTest and RulesTest
 * use it too.
 */
fun sample(name: String): String = File("src/test/resources/$name").path

class OfdParserTest {
    private val parser = OfdParser()
    private val scale = 4.0

    private fun png(bytes: ByteArray): BufferedImage = ImageIO.read(ByteArrayInputStream(bytes))

    private fun dataUri(uri: String): BufferedImage {
        val prefix = "data:image/png;base64,"
        assertTrue(uri.startsWith(prefix))
        // Strips the PNG data-URI prefix and decodes the rest as a base64 PNG.
        return png(Base64.getDecoder().decode(uri.removePrefix(prefix)))
    }

    /**
     * Maps millimetres to pixels, truncating: for example, (10.0, 75.0) becomes pixel (40, 300).
     */
    private fun BufferedImage.at(x: Double, y: Double) = getRGB((x * scale).toInt(), (y * scale).toInt())

    /**
     * Gives the whole image as ARGB ints in row order, for exact comparison.
     */
    private fun pixels(image: BufferedImage) = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)

    @Test
    fun fileToPNGDrawsEveryPartOfEveryPage() {
        val image = png(parser.fileToPNG(sample("sample.ofd"), scale))
        // The combined image is as wide as the widest page, 210 mm, which makes 840 px.
        assertEquals((210 * scale).toInt(), image.width)
        // The pages are stacked vertically, so the height is 140 + 50 = 190 mm, which makes 760
        // px.
        assertEquals(((140 + 50) * scale).toInt(), image.height)
        assertEquals(0xFF008000.toInt(), image.at(10.0, 75.0))      // the path's green stroke
        assertEquals(0xFFFF0000.toInt(), image.at(140.5, 60.5))     // the PNG's first red cell
        assertEquals(0xFF000000.toInt(), image.at(190.0, 75.0))     // the JB2 image's black square
        assertEquals(0xFFFF0000.toInt(), image.at(170.0, 97.0))     // the seal's red ring in the stamp
        assertEquals(0xFF808080.toInt(), image.at(100.0, 5.0))      // the background template's frame
        // the white background outlives the first text object's fill
        assertEquals(0xFFFFFFFF.toInt(), image.at(60.0, 100.0))
    }

    @Test
    fun fileToImageBase64GivesTheSameImageAsADataUri() {
        val image = dataUri(parser.fileToImageBase64(sample("sample.ofd"), scale))
        // Identical pixel arrays show that the data URI holds the same image as fileToPNG.
        assertArrayEquals(pixels(png(parser.fileToPNG(sample("sample.ofd"), scale))), pixels(image))
    }

    @Test
    fun listsHoldOneImageAPageAtItsOwnSize() {
        val pngs = parser.fileToPNGList(sample("sample.ofd"), scale).map { png(it) }
        val uris = parser.fileToImageBase64List(sample("sample.ofd"), scale).map { dataUri(it) }
        for (pages in listOf(pngs, uris)) {
            // At 4 px per mm, page one is 210 by 140 mm and page two is 100 by 50 mm.
            assertEquals(listOf(840 to 560, 400 to 200), pages.map { it.width to it.height })
        }
    }

    @Test
    fun textColouredThroughGrayAndCmykColourSpaces() {
        for ((file, colour) in listOf("gray.ofd" to 0xFF808080.toInt(), "cmyk.ofd" to 0xFF0000FF.toInt())) {
            val page = png(parser.fileToPNGList(sample(file), scale)[0])
            // Collects the distinct colours in a band of 480 by 40 px, which is 10 to 130 mm
            // across and 30 to 40 mm down.
            val text = page.getRGB(40, 120, 480, 40, null, 0, 480).toSet()
            // The file name is the failure message, so a failure shows which colour space failed.
            assertTrue(file, colour in text)
        }
    }

    @Test
    fun aGlyphNoFontHoldsFillsNothing() {
        // korim fills the context's path for a glyph that it cannot draw
        val text = Graphic.TextObject.build(
            Xml("<ofd:TextObject Boundary='0 0 10 10' Font='1' Size='3'><ofd:TextCode X='0' Y='3'>\uFFFF</ofd:TextCode></ofd:TextObject>"),
            emptyMap(), emptyMap(), emptyMap()
        )
        val page = Page(Box.build("0 0 20 20"), emptyList(), listOf(text), emptyList(), null)
        // The lambda passed here picks the first element of the list it is given.
        val image = BufferedImageVisitor.convertFromList(listOf(page), scale) { it[0] }
        // The point (15, 15) mm, pixel (60, 60), lies outside the text's 10 mm boundary and must
        // stay white.
        assertEquals(0xFFFFFFFF.toInt(), image.at(15.0, 15.0))
    }

    @Test
    fun anImageKeepsItsFractionalSizeAndTheSealStaysOnTop() {
        val blue = ByteArrayOutputStream().also {
            // A 1 by 1 PNG whose only pixel is pure blue.
            ImageIO.write(BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 0x0000FF) }, "png", it)
        }.toByteArray()
        val image = Graphic.ImageObject.build(
            Xml("<ofd:ImageObject Boundary='1 1 2.5 2.5' ResourceID='1'/>"),
            mapOf(1 to MultiMedia("Image", "PNG", blue.asMemoryVfsFile()))
        )
        val seal = Graphic.PathObject.build(
            Xml("<ofd:PathObject Boundary='0 0 10 10' LineWidth='1'><ofd:StrokeColor Value='255 0 0'/><ofd:AbbreviatedData>M 0 3 L 10 3</ofd:AbbreviatedData></ofd:PathObject>"),
            emptyMap()
        )
        val page = Page(Box.build("0 0 10 10"), emptyList(), listOf(image), emptyList(), listOf(seal))
        val drawn = BufferedImageVisitor.convertFromList(listOf(page), scale) { it[0] }
        // The image spans 1 to 3.5 mm. At 3.2 mm, pixel 12 is blue only if the 2.5 mm width keeps
        // its fraction (10 px). A width truncated to 2 mm would end at pixel 12.
        assertEquals(0xFF0000FF.toInt(), drawn.at(3.2, 1.5))
        // The seal's 1 mm red line at y = 3 crosses the image. Red at pixel (8, 12) means the seal
        // is drawn after the image.
        assertEquals(0xFFFF0000.toInt(), drawn.at(2.0, 3.0))
    }

    @Test
    fun urlCallsReadTheOfdOverHttp() {
        val bytes = File(sample("sample.ofd")).readBytes()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/invoice.ofd"
            // Only /invoice.ofd gets a 200 with its length. Any other path gets a 404, where -1
            // means no body.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) bytes.size.toLong() else -1)
            exchange.responseBody.use { if (found) it.write(bytes) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val image = png(parser.urlToPNG("$base/invoice.ofd", scale))
            val local = png(parser.fileToPNG(sample("sample.ofd"), scale))
            // The image read over HTTP must match the local render's size.
            assertEquals(local.width to local.height, image.width to image.height)
            assertEquals(2, parser.urlToImageBase64List("$base/invoice.ofd", scale).map { dataUri(it) }.size)
            // A 404 must make urlToPNG fail rather than return an image.
            assertTrue(runCatching { parser.urlToPNG("$base/missing.ofd", scale) }.isFailure)
        } finally {
            // Stops the server even when an assertion fails, so the port is released.
            server.stop(0)
        }
    }
}
