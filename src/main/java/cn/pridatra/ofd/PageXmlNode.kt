package cn.pridatra.ofd

/**
 * 页面XML节点
 *
 * @param xmlPath String
 * @param id Int
 */
data class PageXmlNode (val xmlPath: String, val id: Int)
