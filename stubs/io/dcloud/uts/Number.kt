// Stand-in for the uni-app UTS runtime's script numbers: every Number compares and divides as a real
// number, and a whole result of Math.floor prints without a fraction.
package io.dcloud.uts

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

object Math {
    fun floor(x: Number): Number {
        val result = kotlin.math.floor(x.toDouble())
        return if (result == result.toLong().toDouble()) result.toLong() else result
    }
}
