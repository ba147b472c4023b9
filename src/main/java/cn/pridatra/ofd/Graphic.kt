/*
 * Turns XML page-content nodes into immutable drawable objects of three kinds: paths, images and
 * text. Each subclass's companion build reads the shared attributes through the parser lambdas in
 * the Graphic companion and resolves colors against an id-keyed color-space map. Images and fonts
 * are resolved against id-keyed resource maps before the constructor is called. Consumers then
 * handle each object through accept and a Visitor. Optional attributes fall back to the DEFAULT_*
 * constants, while a missing required attribute or child fails with a NullPointerException from
 * !!.
 */
package cn.pridatra.ofd

import com.soywiz.korio.serialization.xml.Xml
import java.awt.Color
import java.awt.Font
import kotlin.math.roundToInt

/**
 * Holds the geometry shared by every drawable; being sealed, its only subclasses are the three
 * nested here, so an exhaustive when over them needs no else branch.
 */
sealed class Graphic(
    val boundary: Box,
    val ctm: CTM = DEFAULT_CTM,
    val lineWidth: Double = DEFAULT_LINE_WIDTH
) : Visitable {
    override fun accept(visitor: Visitor) {
        // Overload resolution uses the static type Graphic here, so the Visitor receives the base
        // type and must tell the subclasses apart itself.
        visitor.visit(this)
    }


    companion object {
        /**
         * Boundary is required on every graphic node; its string form is handed to Box.build.
         */
        val parseBoundary: (Xml) -> Box = { node ->
            Box.build(node.attribute("Boundary")!!)
        }
        val parseCTM: (Xml) -> CTM = { node ->
            if (node.hasAttribute("CTM")) {
                CTM.build(node.attribute("CTM")!!)
            } else DEFAULT_CTM
        }
        val parseLineWidth: (Xml) -> Double = { node ->
            if (node.hasAttribute("LineWidth")) node.attribute("LineWidth")!!.toDouble()
            else DEFAULT_LINE_WIDTH
        }
        /**
         * A null node means no color element was present. The lowercase alpha attribute is read as
         * an integer, and an absent or unmapped ColorSpace id falls back to RGB, e.g.
         * ColorSpace="5" with no key 5 in colorSpaces gives RGB. A blank Value yields
         * DEFAULT_COLOR and drops any alpha given.
         */
        val parseColor: (Xml?, Map<Int, ColorType>) -> Color = { value, colorSpaces ->
            if (value == null) {
                DEFAULT_COLOR
            } else {
                val colorValue = value.attribute("Value")
                val alpha = if (value.hasAttribute("alpha")) {
                    value.attribute("alpha")!!.toInt()
                } else DEFAULT_ALPHA
                val colorSpaceType = if (value.hasAttribute("ColorSpace")) {
                    colorSpaces[value.attribute("ColorSpace")!!.toInt()]
                } else null
                val colorType = colorSpaceType ?: ColorType.RGB
                if (colorValue.isNullOrBlank()) {
                    DEFAULT_COLOR
                } else {
                    colorType.getColor(colorValue, alpha)
                }
            }
        }
    }

    /**
     *
     * @property strokeColor Color
     * @property paths List<Path>
     */
    class PathObject(boundary: Box, ctm: CTM, lineWidth: Double, val strokeColor: Color, val paths: List<Path>) : Graphic(boundary, ctm, lineWidth) {
        companion object {
            fun build(node: Xml, colorSpaces: Map<Int, ColorType>, drawParam: DrawParam? = null, referenceBox: Box? = null): PathObject {
                // With a referenceBox the parsed boundary is passed through correct against it;
                // without one it is used as parsed.
                val boundary = if (referenceBox == null) parseBoundary(node) else parseBoundary(node).correct(referenceBox)
                val ctm = parseCTM(node)
                val lineWidth = parseLineWidth(node)
                val strokeColor = parseColor(node.child("ofd:StrokeColor"), colorSpaces)
                val paths = Path.parse(node.child("ofd:AbbreviatedData")!!.text)
                return PathObject(boundary, ctm, lineWidth, strokeColor, paths)
            }
        }
    }

    class ImageObject(boundary: Box, ctm: CTM, lineWidth: Double, val multiMedia: MultiMedia) : Graphic(boundary, ctm, lineWidth) {
        companion object {
            fun build(node: Xml, multiMedias: Map<Int, MultiMedia>, drawParam: DrawParam? = null): ImageObject {
                val boundary = parseBoundary(node)
                // The node's CTM attribute is not read; images always use DEFAULT_CTM.
                val ctm = DEFAULT_CTM
                val lineWidth = parseLineWidth(node)
                val resourceID = node.attribute("ResourceID")!!.toInt()
                // Fails with IllegalArgumentException for an unknown ResourceID, which also means
                // the !! below cannot fail.
                require(multiMedias.containsKey(resourceID)) { "资源池无对应文件$resourceID" }
                val multiMedia = multiMedias[resourceID]!!
                return ImageObject(
                    boundary,
                    ctm,
                    lineWidth,
                    multiMedia
                )
            }
        }
    }

    /**
     *
     * @property strokeColor Color
     * @property fillColor Color
     * @property font Font
     * @property textCode List<TextCode>
     */
    class TextObject(
        boundary: Box,
        ctm: CTM,
        lineWidth: Double,
        val strokeColor: Color,
        val fillColor: Color,
        val font: Font,
        val textCode: List<TextCode>
    ) : Graphic(boundary, ctm, lineWidth) {
        companion object {
            fun build(node: Xml,
                      colorSpaces: Map<Int, ColorType>,
                      fonts: Map<Int, OfdFont>,
                      physicalFonts: Map<String, String>,
                      drawParam: DrawParam? = null,
                      referenceBox: Box? = null
            ): TextObject {
                // Size is rounded to a whole number for the AWT font, so Size=10.5 gives an
                // 11-point plain font; an unknown Font id uses the fixed fallback name.
                val parseFont: (Xml) -> Font = { node ->
                    val fontId = node.attribute("Font")!!.toInt()
                    val fontName = if (fonts.containsKey(fontId)) fonts.getValue(fontId).fontName else "默认"
                    val fontSize = node.attribute("Size")!!.toDouble()
                    // without configured physical fonts, fall back to the built-in font table
                    val physicalFontName = if (physicalFonts.isEmpty()) FONTS.getOrDefault(fontName, fontName)
                    else physicalFonts.getOrDefault(fontName, fontName)
                    Font(physicalFontName, Font.PLAIN, fontSize.roundToInt())
                }
                val boundary = if (referenceBox == null) parseBoundary(node) else parseBoundary(node).correct(referenceBox)
                val ctm = parseCTM(node)
                val lineWidth = parseLineWidth(node)
                val strokeColor = parseColor(node.child("ofd:StrokeColor"), colorSpaces)
                // Fill color precedence is the node's own FillColor, then drawParam's fillColor,
                // then DEFAULT_COLOR; the stroke color never consults drawParam.
                val fillColor = node.child("ofd:FillColor")?.let { parseColor(it, colorSpaces) } ?: drawParam?.fillColor ?: DEFAULT_COLOR
                val font = parseFont(node)
                val textCode = TextCode.parse(node.children("ofd:TextCode"))
                return TextObject(
                    boundary,
                    ctm,
                    lineWidth,
                    strokeColor,
                    fillColor,
                    font,
                    textCode
                )
            }
        }
    }
}
