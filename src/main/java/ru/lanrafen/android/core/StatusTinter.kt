/*
 * Sets a view's alpha to 0.5 when it is unavailable and to 1 otherwise.
 */
package ru.lanrafen.android.core

import android.view.View

/**
 * Dims a view of something the user cannot open yet, in the same half alpha the bottom bars use.
 */
object StatusTinter {
    fun tint(view: View, unavailable: Boolean) {
        view.alpha = if (unavailable) 0.5f else 1f
    }
}
