package cn.pridatra.ofd

import com.soywiz.korio.file.VfsFile

abstract class Pipeline(private val context: Context) {
    abstract val valves: List<suspend (VfsFile, Context) -> Unit>

    /**
     * Valves run one after another in list order and share one context. A throwing valve stops the
     * rest.
     */
    suspend fun parse(ofd: VfsFile) =
        valves.forEach {
            it(ofd, context)
        }
}
