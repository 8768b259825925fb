/*
 * Click listener that ignores clicks; FontSizeLayout uses it to swallow taps.
 */
package ru.lanrafen.android.fontsize

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // no-op
    }
}
