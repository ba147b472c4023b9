/*
 * Parses an OFD package by running an ordered list of suspend steps, each taking the archive root
 * and a shared Context that it reads and writes. The entry step finds the document root and the
 * signature list. The root step records template, page and resource paths plus the default
 * physical box. Resource steps fill color-space, font and media maps, and the template and page
 * steps turn layer XML into graphics using those maps. The signature step unpacks embedded seal
 * packages into graphics keyed by page ID. Later steps read fields that earlier ones set, so the
 * order a Pipeline subclass lists them in decides correctness.
 */
package cn.pridatra.ofd

import com.soywiz.korio.file.VfsFile
import com.soywiz.korio.file.std.asMemoryVfsFile
import com.soywiz.korio.file.std.openAsZip
import com.soywiz.korio.serialization.xml.Xml
import com.soywiz.korio.serialization.xml.readXml
import org.apache.kerby.asn1.type.Asn1OctetString
import org.apache.kerby.asn1.type.Asn1Sequence
import org.apache.kerby.asn1.type.Asn1Type

/**
 * The context is fixed at construction and shared by every valve, so a second parse call starts
 * from whatever state the first one left behind.
 */
abstract class Pipeline(private val context: Context) {
    /**
     * Valves run in list order, so a valve that needs a field from another valve must come after
     * it.
     */
    abstract val valves: List<suspend (VfsFile, Context) -> Unit>

    /**
     * forEach is inline, so each suspend valve finishes before the next starts, and an exception
     * from one skips all the rest.
     */
    suspend fun parse(ofd: VfsFile) =
        valves.forEach {
            it(ofd, context)
        }
}

const val OFD_MAIN_XML_PATH = "OFD.xml"

/**
 * DocRoot is required, and a missing one throws. Signatures is optional: the empty string stored
 * in its place is what signaturesXmlValve checks to skip signature parsing.
 */
val ofdXmlValve: suspend (VfsFile, Context) -> Unit =
    { ofd, context ->
        val ofdXml = ofd[OFD_MAIN_XML_PATH].readXml()
        val xml = ofdXml.child("ofd:DocBody")!!
        context.docRootXmlPath = xml.childText("ofd:DocRoot")!!
        context.signaturesXmlPath = xml.childText("ofd:Signatures") ?: ""
    }

/**
 * docRootDirectory ends with '/' so later valves can resolve template, page and resource paths
 * under it with ofd[dir][path]. Only the first PublicRes and DocumentRes entries are kept, with an
 * empty string when absent. PageArea/PhysicalBox and Pages are required.
 */
val docRootXmlValve: suspend (VfsFile, Context) -> Unit =
    { ofd, context ->
        val parsePhysicalBox = { node: Xml -> Box.build(node.text) }
        val parseTplNode = { node: Xml ->
            TplXmlNode(node.attribute("BaseLoc")!!, node.attribute("ID")!!.toInt())
        }
        val parsePageNode = { nodes: Iterable<Xml> ->
            nodes.map { PageXmlNode(it.attribute("BaseLoc")!!, it.attribute("ID")!!.toInt()) }
        }
        val xml = ofd[context.docRootXmlPath].readXml()
        context.docRootDirectory = ofd[context.docRootXmlPath].parent.path + '/'
        val commonData = xml.child("ofd:CommonData")!!
        context.tplXmlNodes = commonData["ofd:TemplatePage"].map { parseTplNode(it) }
        context.physicalBox =
            parsePhysicalBox(commonData.child("ofd:PageArea")!!.child("ofd:PhysicalBox")!!)
        context.publicResXmlPath = commonData["ofd:PublicRes"].firstOrNull()?.text ?: ""
        context.documentResXmlPath = commonData["ofd:DocumentRes"].firstOrNull()?.text ?: ""
        context.pageXmlNodes = parsePageNode(xml.child("ofd:Pages")!!["ofd:Page"])
    }

/**
 * Runs only when a DocumentRes path was recorded, resolving it under docRootDirectory. In this
 * file MultiMedias is required, while Fonts is optional.
 */
val documentResXmlValve: suspend (VfsFile, Context) -> Unit =
    { ofd, context ->
        if (context.documentResXmlPath.isNotBlank()) {
            val xml = ofd[context.docRootDirectory][context.documentResXmlPath].readXml()
            // The resource file's BaseLoc, when present, prefixes every MediaFile path.
            val resDirectory = xml.attribute("BaseLoc") ?: ""
            // New entries are added to the media already in the map; for a repeated ID, the entry
            // from this file wins.
            context.multiMedias = context.multiMedias + xml.child("ofd:MultiMedias")!!["ofd:MultiMedia"].associate { element ->
                val id = element.attribute("ID")!!.toInt()
                val type = element.attribute("Type")!!
                // Format is optional and becomes an empty string when absent.
                val format = if (element.hasAttribute("Format")) element.attribute("Format")!! else ""
                val path = element.child("ofd:MediaFile")!!.text
                // E.g. BaseLoc "Res" with MediaFile "image_1.jpg" gives "Res/image_1.jpg",
                // resolved under docRootDirectory like the resource file itself.
                val realPath = if (resDirectory.isBlank()) path else "$resDirectory/$path"
                id to MultiMedia(type, format, ofd[context.docRootDirectory][realPath])
            }
            if (xml.child("ofd:Fonts") != null) {
                // This assigns rather than merges, so it replaces any fonts publicResXmlValve set
                // if it runs after it, and the reverse holds too. Media maps, by contrast, are
                // merged with `+`, where a later duplicate ID wins.
                context.fonts = xml.child("ofd:Fonts")!!["ofd:Font"].associate { element ->
                    val id = element.attribute("ID")!!.toInt()
                    val fontName = element.attribute("FontName")!!
                    val familyName = element.attribute("FamilyName")!!
                    id to OfdFont(fontName, familyName)
                }
            }
        }
    }

/**
 * Runs only when a PublicRes path was recorded. Here ColorSpaces and Fonts are required and
 * MultiMedias is optional; color spaces and fonts replace earlier maps, while media are merged.
 */
val publicResXmlValve: suspend (VfsFile, Context) -> Unit =
    { ofd, context ->
        if (context.publicResXmlPath.isNotBlank()) {
            val xml = ofd[context.docRootDirectory][context.publicResXmlPath].readXml()
            context.colorSpaces = xml.child("ofd:ColorSpaces")!!["ofd:ColorSpace"].associate { element ->
                val id = element.attribute("ID")!!.toInt()
                // Upper-casing lets "rgb" or "Rgb" match ColorType.RGB; valueOf throws
                // IllegalArgumentException for a name with no matching constant.
                val type = element.attribute("Type")!!.toUpperCase()
                id to ColorType.valueOf(type)
            }
            context.fonts = xml.child("ofd:Fonts")!!["ofd:Font"].associate { element ->
                val id = element.attribute("ID")!!.toInt()
                val fontName = element.attribute("FontName")!!
                val familyName = element.attribute("FamilyName")!!
                id to OfdFont(fontName, familyName)
            }

            // Media paths get the same BaseLoc prefix as in documentResXmlValve.
            val resDirectory = xml.attribute("BaseLoc") ?: ""
            if (xml.child("ofd:MultiMedias") != null) {
                context.multiMedias =
                    context.multiMedias + xml.child("ofd:MultiMedias")!!["ofd:MultiMedia"].associate { element ->
                        val id = element.attribute("ID")!!.toInt()
                        val type = element.attribute("Type")!!
                        val format = element.attribute("Format") ?: ""
                        val mediaFile = element.child("ofd:MediaFile")!!.text
                        val path = if (resDirectory.isBlank()) mediaFile else "$resDirectory/$mediaFile"
                        id to MultiMedia(
                            type,
                            format,
                            ofd[context.docRootDirectory][path]
                        )
                    }
            }
        }
    }

/**
 * Skipped when tplXmlNodes is null. Otherwise it needs the resource maps filled first, because
 * graphics are built at this point. Template content comes from a single ofd:Layer child, unlike
 * pages, which join every layer. Any node other than a text, image or path object throws.
 */
val tplXmlValve: suspend (VfsFile, Context) -> Unit =
    { ofd, context ->
        if (context.tplXmlNodes != null) {
            context.templates = context.tplXmlNodes!!.associate { tplXmlNode ->
                tplXmlNode.id to
                        ofd[context.docRootDirectory][tplXmlNode.xmlPath]
                            .readXml()
                            .child("ofd:Content")!!
                            .child("ofd:Layer")!!
                            .allNodeChildren
                            .map { node ->
                                when (node.name) {
                                    "ofd:TextObject" -> Graphic.TextObject.build(
                                        node,
                                        context.colorSpaces,
                                        context.fonts,
                                        context.physicalFonts
                                    )
                                    "ofd:ImageObject" -> Graphic.ImageObject.build(
                                        node,
                                        context.multiMedias
                                    )
                                    "ofd:PathObject" -> Graphic.PathObject.build(
                                        node,
                                        context.colorSpaces
                                    )
                                    else -> throw IllegalArgumentException("ofd不支持的节点类型:${node.name}")
                                }
                            }
            }
        }
    }

/**
 * For each recorded page, reads its XML and builds a Page from template graphics split by ZOrder,
 * the body graphics, the page's seal graphics and its physical box. Templates, resource maps and
 * seals must already be filled.
 */
val pageXmlValve: suspend (VfsFile, Context) -> Unit =
    { ofd, context ->
        val parseTemplate = { node: Xml ->
            context.templates[node.attribute("TemplateID")!!.toInt()].orEmpty()
        }
        val parseTemplates = { xml: Xml, zOrder: String ->
            xml["ofd:Template"].filter { it.attribute("ZOrder") == zOrder }.map { parseTemplate(it) }
        }
        val parseBody = { xml: Xml, colorSpaces: Map<Int, ColorType>, fonts: Map<Int, OfdFont>, multiMedias: Map<Int, MultiMedia> ->
            xml.child("ofd:Content")?.children("ofd:Layer")?.flatMap { layer ->
                layer.allNodeChildren.map { node ->
                    when (node.name) {
                        "ofd:TextObject" -> Graphic.TextObject.build(
                            node,
                            colorSpaces,
                            fonts,
                            context.physicalFonts
                        )
                        "ofd:ImageObject" -> Graphic.ImageObject.build(
                            node,
                            multiMedias
                        )
                        "ofd:PathObject" -> Graphic.PathObject.build(
                            node,
                            colorSpaces
                        )
                        else -> throw IllegalArgumentException("ofd不支持的节点类型:${node.name}")
                    }
                }
            } ?: emptyList()
        }
        context.pages = context.pageXmlNodes.map { pageNode ->
            val xml = ofd[context.docRootDirectory][pageNode.xmlPath].readXml()
            // Only templates whose ZOrder is exactly Foreground or Background are kept, so one
            // with no ZOrder or another value is dropped. An unknown TemplateID gives an empty
            // list rather than failing, and the result holds one graphics list per matching
            // template.
            val foreground = parseTemplates(xml, "Foreground")
            val background = parseTemplates(xml, "Background")
            // A page without Content gives an empty body; the graphics of all its layers are
            // joined in document order.
            val body = parseBody(xml, context.colorSpaces, context.fonts, context.multiMedias)
            // Looked up by the page ID from DocRoot, which is what StampAnnot PageRef is matched
            // against; null when no signature stamped this page.
            val seal = context.seals[pageNode.id]

            val areaNode =
                xml["ofd:Area"].firstOrNull()?.get("ofd:PhysicalBox")?.firstOrNull()
            // A page-level PhysicalBox overrides the document default.
            val physicalBox =
                areaNode?.let { Box.build(it.text) }
                    ?: context.physicalBox

            Page(physicalBox, foreground, body, background, seal)
        }
    }

/**
 * Runs only when a Signatures path was recorded; that path and each Signature BaseLoc are resolved
 * from the archive root, not docRootDirectory. Each SignedValue file is decoded as ASN.1, a nested
 * octet string is taken out as a second OFD zip, and that package's pages become graphics for the
 * stamped page.
 */
val signaturesXmlValve: suspend (VfsFile, Context) -> Unit =
    { ofd, context ->
        if (context.signaturesXmlPath.isNotBlank()) {
            val xml = ofd[context.signaturesXmlPath].readXml()
            xml["ofd:Signature"].forEach { signatureNode ->
                val signatureXmlPath = signatureNode.attribute("BaseLoc")!!
                val signatureXml = ofd[signatureXmlPath].readXml()
                val stampAnnot = signatureXml.child("ofd:SignedInfo")!!.child("ofd:StampAnnot")!!
                // PageRef names the page ID the stamp belongs to; Boundary is passed on to the
                // text and path builders below.
                val pageId = stampAnnot.attribute("PageRef")!!.toInt()
                val boundary = Box.build(stampAnnot.attribute("Boundary")!!)
                val signedValuePath = signatureXml.childText("ofd:SignedValue")!!

                // Returns null, rather than throwing, when index is past the end of the sequence.
                fun extractField(sequence: Asn1Sequence, index: Int): Asn1Type? = sequence.value.getOrNull(index)

                // Any field that is not an octet string yields null.
                fun extractBytes(field: Asn1Type): ByteArray? = (field as? Asn1OctetString)?.value

                fun decodeAsn1(bytes: ByteArray): Asn1Sequence = Asn1Sequence().apply { decode(bytes) }

                // Follows the index path through nested sequences and takes the bytes at its end
                fun parse(maybe: Maybe<Asn1Sequence>, path: List<Int>): Maybe<ByteArray> {
                    if (maybe !is Maybe.Just<Asn1Sequence>) return Maybe.Nothing_
                    var field: Asn1Type? = maybe.value
                    for (index in path) {
                        // With path [1, 0], the second element must itself be a sequence and its
                        // first element is taken; if a step fails, field becomes null and stays
                        // null for the remaining indices.
                        field = (field as? Asn1Sequence)?.let { extractField(it, index) }
                    }
                    // The field at the end of the path must be an octet string, otherwise the
                    // result is Nothing_.
                    val bytes = field?.let { extractBytes(it) } ?: return Maybe.Nothing_
                    return Maybe.Just(bytes)
                }

                val signedValue = ofd[signedValuePath].read()
                val signedValueSequence = Maybe.Just(signedValue).map(::decodeAsn1)
                // Index path through the nested ASN.1 sequences to the embedded seal OFD
                val sealOfdIndexPath = listOf(0, 1, 0, 3, 1)
                val maybeOfdBytes = parse(signedValueSequence, sealOfdIndexPath)
                // A SignedValue without bytes at that path stops the whole valve with an
                // exception, so later signatures are not read.
                if (maybeOfdBytes == Maybe.Nothing_) throw IllegalArgumentException("签章文件格式错误")
                val ofdBytes = (maybeOfdBytes as Maybe.Just).value
                // The extracted bytes are opened as a zip held in memory and then read like the
                // outer package, starting from its OFD.xml.
                val sealZipFile = ofdBytes.asMemoryVfsFile()
                val sealOfd = sealZipFile.openAsZip()
                val sealXml = sealOfd["OFD.xml"].readXml()

                // In the seal package, DocRoot, PublicRes and Fonts are all required; only
                // DrawParams is optional.
                val docRootXmlPath =
                    sealXml.child("ofd:DocBody")!!.child("ofd:DocRoot")!!.text
                val docRootFile = sealOfd[docRootXmlPath]
                val docRootXml = docRootFile.readXml()
                val docRootDirectory = docRootFile.parent.path + '/'
                val publicResText =
                    docRootXml.child("ofd:CommonData")!!.child("ofd:PublicRes")!!.text
                val publicResXml = sealOfd[docRootDirectory][publicResText].readXml()
                val sealFonts = publicResXml.child("ofd:Fonts")!!["ofd:Font"]
                    .associate { fontNode ->
                        val id = fontNode.attribute("ID")!!.toInt()
                        val fontName = fontNode.attribute("FontName")!!
                        // Seal fonts carry only FontName, with an empty family name.
                        id to OfdFont(fontName, "")
                    }
                // drawParams is null when there is no DrawParams element; every fill color is
                // parsed as RGB at DEFAULT_ALPHA.
                val drawParams = publicResXml.child("ofd:DrawParams")
                    ?.children("ofd:DrawParam")
                    ?.associate { drawParamNode ->
                        val id = drawParamNode.attribute("ID")!!.toInt()
                        val type = ColorType.RGB
                        val fillColor = type.getColor(
                            drawParamNode.child("ofd:FillColor")!!.attribute("Value")!!,
                            DEFAULT_ALPHA
                        )
                        id to DrawParam(fillColor)
                    }
                val graphics = docRootXml.child("ofd:Pages")!!["ofd:Page"]
                    .map { pageNode ->
                        val page =
                            sealOfd[docRootDirectory][pageNode.attribute("BaseLoc")!!].readXml()
                        val layer = page.child("ofd:Content")!!.child("ofd:Layer")!!
                        val drawParamId = layer.attribute("DrawParam")?.toInt()
                        // drawParam is null when the layer has no DrawParam attribute or the
                        // package has no DrawParams; a DrawParam ID missing from the map makes
                        // getValue throw.
                        val drawParam = drawParamId?.let { drawParams?.getValue(it) }
                        // Seal graphics get no color spaces. Text and path objects also get the
                        // stamp Boundary, while images get only the draw param. Each seal page
                        // yields one list, and these lists are flattened below.
                        layer.allNodeChildren
                            .map { graphic ->
                                when (graphic.name) {
                                    "ofd:TextObject" -> Graphic.TextObject.build(
                                        graphic,
                                        emptyMap(),
                                        sealFonts,
                                        context.physicalFonts,
                                        drawParam,
                                        boundary
                                    )
                                    "ofd:ImageObject" -> Graphic.ImageObject.build(
                                        graphic,
                                        emptyMap(),
                                        drawParam
                                    )
                                    "ofd:PathObject" -> Graphic.PathObject.build(
                                        graphic,
                                        emptyMap(),
                                        drawParam,
                                        boundary
                                    )
                                    else -> throw IllegalArgumentException("ofd不支持的节点类型:${graphic.name}")
                                }
                            }
                    }
                // Several signatures can stamp the same page, so their graphics are appended to
                // whatever that page already holds rather than replacing it. This valve must run
                // before pageXmlValve, which reads `context.seals` when building each page.
                context.seals = context.seals + (pageId to (context.seals[pageId].orEmpty() + graphics.flatten()))
            }
        }
    }
