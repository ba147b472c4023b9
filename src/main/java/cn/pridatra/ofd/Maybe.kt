/*
 * Optional value: the Nothing_ singleton, or Just holding one value.
 */
package cn.pridatra.ofd

sealed class Maybe<out T> {
    object Nothing_ : Maybe<Nothing>() {
        override fun toString() = "Nothing#"
    }

    data class Just<out T>(
        val value: T
    ) : Maybe<T>()
}
