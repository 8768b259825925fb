/*
 * A frame that inflates a fixed tip layout into itself and offers setters that restyle the one
 * text view inside it, found by id.
 */
package ru.lanrafen.android.widgets.tips

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds

class TipGroupView: FrameLayout {

    /**
     * Inflation attaches to this view, so the text view exists before any setter runs.
     */
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): super(context, attrs, defStyleAttr) {
        LayoutInflater
            .from(context)
            .inflate(R.layout.layout_tip_group_view, this, true)
    }

    fun setTipText(@StringRes textResId: Int) {
        findViewById<TextView>(ViewIds.tipGroupText).setText(textResId)
    }

    fun setTipTextColor(@ColorRes colorResId: Int) {
        // The color resource id is resolved to an ARGB int against this view's context before it
        // is applied.
        findViewById<TextView>(ViewIds.tipGroupText).setTextColor(
                ContextCompat.getColor(context, colorResId)
        )
    }

    fun setTipBackgroundResource(@DrawableRes backgroundResId: Int) {
        findViewById<TextView>(ViewIds.tipGroupText).setBackgroundResource(backgroundResId)
    }

}
