/*
 * Mutable state shared across parsing steps: document paths, parsed XML nodes, resource maps keyed
 * by integer ID, templates and pages.
 */
package cn.pridatra.ofd

class Context(val physicalFonts: Map<String, String> = emptyMap()) {
    //容器根节点路径
    lateinit var docRootXmlPath: String

    //解压后根目录 本地文件路径
    lateinit var docRootDirectory: String

    /**
     * Like the other lateinit fields, this throws UninitializedPropertyAccessException if it is
     * read before it is assigned.
     */
    lateinit var physicalBox: Box

    var signaturesXmlPath: String = ""
    //公共文件的文件路径

    lateinit var publicResXmlPath: String

    //文档资源的文件路径

    lateinit var documentResXmlPath: String

    // 模板解析的xml文本文件路径
    var tplXmlNodes: List<TplXmlNode>? = null
    //页解析的xml文本文件路径
    lateinit var pageXmlNodes: List<PageXmlNode>

    /**
     * Typed as a read-only Map but starts as a LinkedHashMap, which keeps insertion order.
     */
    var multiMedias: Map<Int, MultiMedia> = LinkedHashMap()

    var colorSpaces: Map<Int, ColorType> = LinkedHashMap()

    var fonts: Map<Int, OfdFont> = LinkedHashMap()

    lateinit var templates: Map<Int, List<Graphic>>

    lateinit var pages: List<Page>

    var seals: Map<Int, List<Graphic>> = LinkedHashMap()

}
