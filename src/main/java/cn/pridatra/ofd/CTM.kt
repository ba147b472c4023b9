/*
 * Holds six transform numbers, which build parses from a space-separated string of decimals.
 */
package cn.pridatra.ofd

data class CTM(val a: Double, val b: Double, val c: Double, val d: Double, val e: Double, val f: Double) {

    companion object {
        /**
         * Kotlin lists destructure only five items, so this supplies the sixth.
         */
        operator fun List<Double>.component6(): Double {
            return this[5]
        }

        fun build(content: String): CTM = run {
            val (a, b, c, d, e, f) = content.split(" ").map(String::toDouble)
            CTM(a, b, c, d, e, f)
        }
    }
}
