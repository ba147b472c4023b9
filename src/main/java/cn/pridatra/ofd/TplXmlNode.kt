package cn.pridatra.ofd

/**
 * 模板文件地址和ID
 * @param xmlPath xml文件路径
 * @param id 模板元素Id
 */
data class TplXmlNode(val xmlPath: String, val id: Int)
