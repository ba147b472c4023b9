/*
 * Runs the same load, parse and show steps as the GUI, taking the file path from the first
 * command-line argument instead of a chooser.
 */
package cn.pridatra

import cn.pridatra.ofd.BufferedImageVisitor
import cn.pridatra.ofd.Context
import cn.pridatra.ofd.DefaultPipeline
import cn.pridatra.ofd.awtShowImage
import com.soywiz.korio.file.std.cachedToMemory
import com.soywiz.korio.file.std.localVfs
import com.soywiz.korio.file.std.openAsZip
import java.io.File

suspend fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "请指明需要处理的ofd文件" }
    val ofdFilePath = args[0]
    // Each failed require throws IllegalArgumentException with its message, so nothing is read
    // from a missing or wrongly named path.
    require(File(ofdFilePath).isFile && ofdFilePath.endsWith("ofd")) { "${ofdFilePath}文件不存在" }
    val ofdVfs = localVfs(File(ofdFilePath)).cachedToMemory()
    val ofdZipVfs = ofdVfs.openAsZip()
    val context = Context()
    DefaultPipeline(context).parse(ofdZipVfs)
    BufferedImageVisitor.convert(context.pages) {
        awtShowImage(ofdFilePath, it)
    }
}
