/*
 * Maps font names to installed font names; FONTS uses the macOS table when os.name contains Mac,
 * and otherwise a three-entry table.
 */
package cn.pridatra.ofd

val MAC_DEFAULT = mapOf(
        "宋体" to "STSongti-SC-Regular",
        "楷体" to "STKaitiSC-Regular",
        "黑体" to "STHeitiSC-Medium",
        "Courier New" to "CourierNewPSMT"
)

val FONTS = if (System.getProperty("os.name")!!.run { contains("Mac") }) {
    MAC_DEFAULT
} else {
    mapOf("宋体" to "FZShuSong-Z01S",
            "楷体" to "FZKai-Z03S",
            "黑体" to "FZHei-B01S")
}
