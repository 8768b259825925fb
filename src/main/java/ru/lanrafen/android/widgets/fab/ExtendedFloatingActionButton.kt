/*
 * A MaterialButton that switches between a round collapsed size and a wider extended size that
 * shows its label. init reads both sizes, builds a rounded ripple background and caches the label.
 * setExtended then rewrites the layout params and text inside an AutoTransition on the parent. The
 * transition listener's animating flag rejects toggles until the current animation ends or is
 * cancelled. isExtended reads state back from the layout params, so the button's params must be
 * MarginLayoutParams.
 */
package ru.lanrafen.android.widgets.fab

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.transition.AutoTransition
import android.transition.Transition
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.google.android.material.button.MaterialButton
import com.hitechrush.jaxarush.R
import com.google.android.material.ripple.RippleUtils

class ExtendedFloatingActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : MaterialButton(context, attrs, defStyleAttr) {

    companion object

    /**
     * Keeps animating true from transition start until end or cancel, which is the window in which
     * setExtendedFun ignores calls.
     */
    private val transitionListener = object : Transition.TransitionListener {
        override fun onTransitionCancel(transition: Transition) { animating = false }
        override fun onTransitionEnd(transition: Transition) { animating = false }
        override fun onTransitionResume(transition: Transition) {}
        override fun onTransitionPause(transition: Transition) {}
        override fun onTransitionStart(transition: Transition) { animating = true }
    }

    /**
     * Serves as the collapsed width and height and as the background's corner radius.
     */
    private var collapsedSize = 0
    private var extendedHeight = 0
    /**
     * Label restored on extend; the visible text is cleared while collapsed.
     */
    private var fabText = ""

    private var animating = false

    init {
        init()
    }

    /**
     * Stacks a white fill under a transparent stroke layer of the same shape, and wraps both in a
     * ripple whose same-shaped mask keeps the ripple inside the rounded outline.
     */
    @SuppressLint("RestrictedApi")
    private fun getDrawable(): Drawable {
        val fabSize = collapsedSize
        val strokeWidth = strokeWidth
        val rippleColor = rippleColor
        val stroke = strokeColor

        val drawable = GradientDrawable().apply {
            cornerRadius = fabSize.toFloat()
            setColor(Color.WHITE)
        }

        val strokeDrawable = GradientDrawable().apply {
            setStroke(strokeWidth, stroke)
            cornerRadius = fabSize.toFloat()
            setColor(Color.TRANSPARENT)
        }

        val maskDrawable = GradientDrawable().apply {
            cornerRadius = fabSize.toFloat()
            setColor(Color.WHITE)
        }

        val layers = LayerDrawable(arrayOf(drawable, strokeDrawable))
        // A restricted Material API, which is why the method suppresses the RestrictedApi lint.
        val colorStateList = RippleUtils.convertToRippleDrawableColor(rippleColor)

        return RippleDrawable(colorStateList, layers, maskDrawable)
    }

    /**
     * The cast throws ClassCastException if the params are not MarginLayoutParams.
     */
    private fun getMarginParams(view: View): ViewGroup.MarginLayoutParams {
        return view.layoutParams as ViewGroup.MarginLayoutParams
    }

    private fun init() {
        collapsedSize = resources.getDimensionPixelSize(R.dimen.collapsed_fab_size)
        extendedHeight = resources.getDimensionPixelSize(R.dimen.extended_fab_height)

        // The background is built after collapsedSize is read because getDrawable uses it as the
        // radius; stroke and ripple values come from the MaterialButton constructor, which has
        // already run.
        background = getDrawable()
        fabText = text.toString()
    }

    private fun setExtendedFun(extended: Boolean) {
        // Only extend requests are de-duplicated; a collapse while already collapsed still runs a
        // transition.
        if (animating || (extended && isExtended())) { return }

        val fabSize = collapsedSize
        val newWidth = if (extended) ViewGroup.LayoutParams.WRAP_CONTENT else fabSize
        val newHeight = if (extended) extendedHeight else fabSize
        val params = getMarginParams(this)

        val parent = parent as ViewGroup
        val transition = AutoTransition().apply {
            duration = 150
            addListener(transitionListener)
            addTarget(this@ExtendedFloatingActionButton)
        }

        params.width = newWidth
        params.height = newHeight

        // Params are changed before this call, but no layout has run yet, so the transition
        // captures the old bounds as its start and animates to the layout requested below.
        TransitionManager.beginDelayedTransition(parent, transition)
        text = if (extended) fabText else ""

        requestLayout()
        invalidate()
    }

    /**
     * Example with collapsedSize 56: params of 56×56 give false, and a WRAP_CONTENT width (−2)
     * gives true.
     */
    fun isExtended(): Boolean {
        val params = getMarginParams(this)
        return params.height != params.width || params.width != collapsedSize
    }

    fun setExtended(extended: Boolean) {
        setExtendedFun(extended)
    }

    /**
     * Updating fabText as well keeps the new label across later collapse and extend calls.
     */
    fun setFabText(text: String) {
        setText(text)
        fabText = text
    }
}
