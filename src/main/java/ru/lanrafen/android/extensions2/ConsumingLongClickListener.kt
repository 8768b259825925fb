/*
 * Long-click handler that consumes every long press and does nothing else.
 */
package ru.lanrafen.android.extensions2

import android.view.View

object ConsumingLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        return true
    }
}
