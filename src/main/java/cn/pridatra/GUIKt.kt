@file:JvmName("GUIKt")

package cn.pridatra

/**
 * Arguments are ignored; the file is always chosen in the window.
 */
fun main(args: Array<String>) {
    GUI.show()
}
