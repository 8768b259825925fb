package ru.lanrafen.android.extensions2

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt

/**
 * A fraction below 0.3 rounds down, below 0.7 gives .5, and anything else goes to the nearest
 * whole number: 2.26 → 2.0, 2.5 → 2.5, 2.75 → 3.0.
 */
fun roundToHalf(d: Double): Float {
    // Function to round off the desimal to either .5 or 0
    val i = d.toInt()
    val t = BigDecimal(d - i).setScale(2, RoundingMode.HALF_UP).toFloat().toDouble()
    return when {
        t < 0.3 -> i.toFloat()
        t < 0.7 -> i + 0.5f
        else -> d.roundToInt().toFloat()
        }
}
