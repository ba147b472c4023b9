/*
 * Unit tests for how the OFD model parses its pieces: text positions from delta rules, path
 * operators, boxes and matrices, and colours with their fallback order. It also covers an image
 * whose resource is missing and whole packages that must fail to parse. Single elements are built
 * from XML literals. Whole packages go through DefaultPipeline on an in-memory zip.
 */
package cn.pridatra.ofd

import cn.pridatra.sample
import com.soywiz.korio.file.std.localVfs
import com.soywiz.korio.file.std.openAsZip
import com.soywiz.korio.file.std.asMemoryVfsFile
import com.soywiz.korio.serialization.xml.Xml
import com.soywiz.korma.geom.Point
import java.awt.Color
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Parses the nodes and keeps only each TextCode's x and y, so the tests compare positions
     * alone.
     */
    private fun texts(vararg nodes: String) = TextCode.parse(nodes.map { Xml(it) }).map { it.point.x to it.point.y }

    @Test
    fun textCodeSpreadsCharactersByItsDeltaRules() {
        // g 2 3: two steps of 3, then the last step goes on
        assertEquals(listOf(1.0 to 2.0, 4.0 to 2.0, 7.0 to 2.0, 11.0 to 2.0, 15.0 to 2.0),
            texts("<ofd:TextCode X='1' Y='2' DeltaX='g 2 3 4'>abcde</ofd:TextCode>"))
        // A single DeltaY of 5 repeats for every later character: y is 0, then 5, then 10.
        assertEquals(listOf(0.0 to 0.0, 0.0 to 5.0, 0.0 to 10.0),
            texts("<ofd:TextCode X='0' Y='0' DeltaY='5'>abc</ofd:TextCode>"))
        // Without DeltaX or DeltaY the text stays one TextCode at its X and Y.
        val whole = TextCode.parse(listOf(Xml("<ofd:TextCode X='3' Y='4'>abc</ofd:TextCode>")))
        assertEquals(listOf(TextCode(Point(3.0, 4.0), "abc")), whole)
    }

    @Test
    fun pathParsesEachOperatorAndRejectsUnknownOnes() {
        // Uneven spacing between tokens must be accepted, and C takes no points.
        val paths = Path.parse("M 1 2  L 3 4 B 5 6 7 8 9 10 C")
        assertEquals(Path.M(Point(1.0, 2.0)), paths[0])
        assertEquals(Path.L(Point(3.0, 4.0)), paths[1])
        assertEquals(Path.B(Point(5.0, 6.0), Point(7.0, 8.0), Point(9.0, 10.0)), paths[2])
        assertTrue(paths[3] is Path.C && paths.size == 4)
        // An unknown operator fails with a message that names it.
        assertTrue(runCatching { Path.parse("M 0 0 Q 1 1") }.exceptionOrNull()!!.message!!.contains("不支持的图形操作符Q"))
    }

    @Test
    fun boxAndCtmParseTheirNumbers() {
        assertEquals(Box(Point(1.0, 2.0), 30.0, 40.0), Box.build("1 2 30 40"))
        // correct adds the outer origin to the inner one, (1 + 3, 2 + 4) = (4, 6), and keeps the
        // inner width and height, 5 by 6.
        assertEquals(Box(Point(4.0, 6.0), 5.0, 6.0), Box.build("1 2 30 40").correct(Box.build("3 4 5 6")))
        // The six numbers map to the constructor in the order they are written.
        assertEquals(CTM(1.0, 0.5, 0.0, 2.0, 3.0, 4.0), CTM.build("1 0.5 0 2 3 4"))
    }

    @Test
    fun colourRulesAndTextFillOrder() {
        // Only colour space 4 is known, as gray. Id 9 is absent, so its value is read as RGB.
        val spaces = mapOf(4 to ColorType.GRAY)
        val parse = { xml: String? -> Graphic.parseColor(xml?.let { Xml(it) }, spaces) }
        // A missing colour element falls back to black.
        assertEquals(Color.BLACK, parse(null))
        // A blank Value also falls back to black, even in a known space.
        assertEquals(Color.BLACK, parse("<ofd:FillColor Value=' ' ColorSpace='4'/>"))
        assertEquals(Color(10, 20, 30), parse("<ofd:FillColor Value='10 20 30' ColorSpace='9'/>"))
        // One gray value fills all three channels, and Alpha becomes the colour's alpha.
        assertEquals(Color(10, 10, 10, 100), parse("<ofd:FillColor Value='10' ColorSpace='4' Alpha='100'/>"))

        // Builds a text object with an optional DrawParam and returns the fill colour it settles
        // on.
        val fill = { children: String, drawParam: DrawParam? ->
            Graphic.TextObject.build(
                Xml("<ofd:TextObject Boundary='0 0 1 1' Font='1' Size='3'>$children</ofd:TextObject>"),
                emptyMap(), emptyMap(), emptyMap(), drawParam
            ).fillColor
        }
        val red = DrawParam(Color.RED)
        // The object's own FillColor wins over the DrawParam's colour.
        assertEquals(Color(0, 0, 255), fill("<ofd:FillColor Value='0 0 255'/>", red))
        // With no FillColor, the DrawParam's colour is used.
        assertEquals(Color.RED, fill("", red))
        // With neither one, the fill is black.
        assertEquals(Color.BLACK, fill("", null))
    }

    @Test
    fun imageWithoutItsResourceFails() {
        val error = runCatching {
            Graphic.ImageObject.build(Xml("<ofd:ImageObject Boundary='0 0 1 1' ResourceID='99'/>"), emptyMap())
        }.exceptionOrNull()
        // The message must name the missing resource id, 99.
        assertEquals("资源池无对应文件99", error!!.message)
    }

    /**
     * Opens the bytes as an in-memory zip and runs the default parsing pipeline on them, blocking
     * until it ends.
     */
    private fun parse(ofd: ByteArray) = runBlocking {
        DefaultPipeline(Context()).parse(ofd.asMemoryVfsFile().openAsZip())
    }

    @Test
    fun parsingFailsOnASealWithoutItsOfdAndOnAZipWithoutOfdXml() {
        val signed = ByteArrayOutputStream()
        // Copies sample.ofd entry by entry but replaces each SignedValue.dat, so that only the
        // signature data is malformed.
        ZipOutputStream(signed).use { out ->
            ZipFile(sample("sample.ofd")).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    out.putNextEntry(ZipEntry(entry.name))
                    // a SignedValue of one SEQUENCE holding only INTEGER 1
                    if (entry.name.endsWith("SignedValue.dat")) out.write(byteArrayOf(0x30, 3, 2, 1, 1))
                    else zip.getInputStream(entry).use { it.copyTo(out) }
                }
            }
        }
        // That signature data must fail with exactly this message.
        assertEquals("签章文件格式错误", runCatching { parse(signed.toByteArray()) }.exceptionOrNull()!!.message)
        // Parsing broken.ofd must fail.
        assertTrue(runCatching { parse(File(sample("broken.ofd")).readBytes()) }.isFailure)
    }
}
