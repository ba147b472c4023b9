/*
 * Holds a multimedia resource's type and format strings alongside its virtual file.
 */
package cn.pridatra.ofd

import com.soywiz.korio.file.VfsFile

data class MultiMedia(
    val type: String,
    val format: String,
    val file: VfsFile
)
