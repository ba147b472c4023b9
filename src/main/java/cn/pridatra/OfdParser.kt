/*
 * Converts an OFD document, read from a URL or a local path, into page images encoded either as
 * PNG bytes or as a string from toUri. Each public method picks a source and an encoder, then
 * hands both to one of two private helpers. Each helper loads the whole file, opens it as a zip,
 * parses it into a new Context through DefaultPipeline, and renders the parsed pages with
 * BufferedImageVisitor at the given scale. The constructor's font map goes into every Context, and
 * no parsed state is kept between calls.
 */
package cn.pridatra

import cn.pridatra.ofd.BufferedImageVisitor
import cn.pridatra.ofd.Context
import cn.pridatra.ofd.DefaultPipeline
import com.soywiz.korim.awt.toBMP32
import com.soywiz.korim.bitmap.toUri
import com.soywiz.korim.format.PNG
import com.soywiz.korio.file.VfsFile
import com.soywiz.korio.file.std.UrlVfs
import com.soywiz.korio.file.std.cachedToMemory
import com.soywiz.korio.file.std.localVfs
import com.soywiz.korio.file.std.openAsZip
import java.awt.image.BufferedImage
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * 对外统一入口
 */
class OfdParser(private val fonts: Map<String, String> = mapOf()) {
    private val httpClient = FixHttpClientJvm()

    /**
     * Used whenever a caller leaves out scale.
     */
    private val DEFAULT_SCALE = 5.0

    /**
     * 转化成字节码的PNG
     */
    private fun convertToPNG(image: BufferedImage): ByteArray {
        return PNG.encode(image.toBMP32())
    }

    /**
     * 转化成base64编码的图片
     */
    private fun convertToBase64(image: BufferedImage): String {
        return image.toBMP32().toUri()
    }

    /**
     * runBlocking makes every public call synchronous on the caller's thread, and the return type
     * is whatever BufferedImageVisitor.convert yields for the encoder.
     */
    private fun <T> convert(file: VfsFile, scale: Double, block: (image: BufferedImage) -> T) = runBlocking {
        // The whole source is read into memory first, so the zip is opened over in-memory bytes
        // rather than over the URL or file.
        val memFile = file.cachedToMemory()
        val ofd = memFile.openAsZip()
        // A new Context per call keeps pages from earlier conversions out of this one.
        val context = Context(fonts)
        val pipeline = DefaultPipeline(context)
        // Pages are read from the context only after parse has run.
        pipeline.parse(ofd)
        BufferedImageVisitor.convert(context.pages, scale) {
            block(it)
        }
    }

    /**
     * 将给定Url的OFD转化为PNG字节码数据
     */
    @JvmOverloads
    fun urlToPNG(url: String, scale: Double = DEFAULT_SCALE) =
        convert(UrlVfs(url, httpClient), scale, ::convertToPNG)

    /**
     * 将给定Url的OFD转化为base64编码的图片数据
     */
    @JvmOverloads
    fun urlToImageBase64(url: String, scale: Double = DEFAULT_SCALE) =
        convert(UrlVfs(url, httpClient), scale, ::convertToBase64)

    @JvmOverloads
    fun fileToPNG(file: String, scale: Double = DEFAULT_SCALE) =
        convert(localVfs(File(file)), scale, ::convertToPNG)

    @JvmOverloads
    fun fileToImageBase64(file: String, scale: Double = DEFAULT_SCALE) =
        convert(localVfs(File(file)), scale, ::convertToBase64)

    private fun <T> convertList(file: VfsFile, scale: Double, block: (image: BufferedImage) -> T) = runBlocking {
        val memFile = file.cachedToMemory()
        val ofd = memFile.openAsZip()
        val context = Context(fonts)
        val pipeline = DefaultPipeline(context)
        pipeline.parse(ofd)
        // The visitor hands over a list of images, and each one is encoded with the same encoder.
        BufferedImageVisitor.convertFromList(context.pages, scale) {
            it.map { image -> block(image) }
        }
    }

    /**
     * 将给定Url的OFD转化为PNG字节码列表
     */
    @JvmOverloads
    fun urlToPNGList(url: String, scale: Double = DEFAULT_SCALE) =
        convertList(UrlVfs(url, httpClient), scale, ::convertToPNG)

    /**
     * 将给定Url的OFD转化为base64编码的图片列表
     */
    @JvmOverloads
    fun urlToImageBase64List(url: String, scale: Double = DEFAULT_SCALE) =
        convertList(UrlVfs(url, httpClient), scale, ::convertToBase64)

    /**
     * 将OFD文件转化为PNG字节码列表
     */
    @JvmOverloads
    fun fileToPNGList(file: String, scale: Double = DEFAULT_SCALE) =
        convertList(localVfs(File(file)), scale, ::convertToPNG)

    /**
     * 将OFD文件转化为base64编码的图片列表
     */
    @JvmOverloads
    fun fileToImageBase64List(file: String, scale: Double = DEFAULT_SCALE) =
        convertList(localVfs(File(file)), scale, ::convertToBase64)
}
