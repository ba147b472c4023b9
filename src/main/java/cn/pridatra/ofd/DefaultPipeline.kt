/*
 * Supplies the base Pipeline with seven suspend valves, each given a VfsFile and the shared
 * Context.
 */
package cn.pridatra.ofd

import com.soywiz.korio.file.VfsFile

class DefaultPipeline(context: Context) : Pipeline(context) {
    override val valves: List<suspend (VfsFile, Context) -> Unit> = listOf(
            ofdXmlValve,
            docRootXmlValve,
            documentResXmlValve,
            publicResXmlValve,
            tplXmlValve,
            signaturesXmlValve,
            pageXmlValve
    )
}
