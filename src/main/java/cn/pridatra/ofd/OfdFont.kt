package cn.pridatra.ofd

/**
 * 字体信息
 *
 * @param fontName String
 * @param familyName String
 */
data class OfdFont (val fontName: String, val familyName: String)
