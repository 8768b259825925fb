/*
 * Holds reusable view animations: slides, circular reveals and fades. Slides move the view with
 * its property animator. Reveals clip the view to a circle centred on the midpoint of its right
 * edge and run only while the view is attached to a window. Fades change alpha, and
 * FadeOutListener hides the view at the end and resets it so a later fadeIn starts cleanly.
 */
package ru.lanrafen.android.core

import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewAnimationUtils
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

object ViewAnimator {

    /**
     * One interpolator instance is shared by both slide animations.
     */
    private val interpolator = FastOutSlowInInterpolator()

    /**
     * Use a `ViewPropertyAnimator`.
     */
    fun slideUp(view: View) {
        // This returns the view to its laid-out position, undoing slideDown's offset over 400 ms.
        view.animate()
                .translationY(0f)
                .setDuration(400L)
                .setInterpolator(interpolator)
                .start()
    }

    /**
     * Use a `ViewPropertyAnimator`.
     */
    fun slideDown(view: View) {
        // The view moves down by twice its height, so a 100 px tall view ends 200 px below its
        // place.
        view.animate()
                .translationY((2 * view.height).toFloat())
                .setDuration(400L)
                .setInterpolator(interpolator)
                .start()
    }

    @JvmStatic
    fun hideCircularRevealDefault(view: View, listenerAdapter: AnimatorListenerAdapter) {
        hideCircularReveal(view, 250, listenerAdapter)
    }

    @JvmStatic
    fun hideCircularReveal(view: View, duration: Int, listenerAdapter: AnimatorListenerAdapter) {
        if (ViewCompat.isAttachedToWindow(view)) {
            // get the center for the clipping circle
            val cx = view.width
            // The centre sits at the right edge, halfway down. For a 300×200 view it is (300,
            // 100), and hypot gives a radius of about 316.2, which reaches the far left corners.
            val cy = view.height / 2

            // get the initial radius for the clipping circle
            val initialRadius = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()

            // create the animation (the final radius is zero)
            val anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, 0f)
            // The reveal itself never changes visibility, so the caller's listener must hide the
            // view when the circle closes.
            anim.addListener(listenerAdapter)

            // set the animation duration
            anim.duration = if (duration <= 0) 250L else duration.toLong()

            // start the animation
            anim.start()
        }
    }

    @JvmStatic
    fun showCircularReveal(view: View, duration: Int = 250) {
        // A view that is not attached gets no animation and keeps its visibility.
        if (ViewCompat.isAttachedToWindow(view)) {
            // get the center for the clipping circle
            val cx = view.width
            val cy = view.height / 2

            // get the final radius for the clipping circle
            val finalRadius = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()

            // create and start the animation
            val anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius)
            // A duration of zero or less falls back to 250 ms.
            anim.duration = if (duration <= 0) 250L else duration.toLong()
            // The view is made visible before the start so the growing circle can be seen.
            view.visibility = View.VISIBLE
            anim.start()
        }
    }

    fun fadeIn(view: View, duration: Int = 150) {
        view.visibility = View.VISIBLE
        // Alpha is reset to 0 first, so the fade always runs from fully transparent even if the
        // view was already showing.
        view.alpha = 0f
        // Passing null clears any FadeOutListener left by fadeOut, so that listener cannot hide
        // the view when this fade ends.
        ViewCompat.animate(view).alpha(1f).setDuration(duration.toLong()).setListener(null)
    }

    fun fadeOut(view: View, duration: Int = 150) {
        // The listener hides the view once alpha reaches 0.
        ViewCompat.animate(view).alpha(0f).setDuration(duration.toLong()).setListener(FadeOutListener())
    }

    class FadeOutListener : ViewPropertyAnimatorListener {
        // animation start
        override fun onAnimationStart(view: View) {
            view.isDrawingCacheEnabled = true
        }

        // animation end
        override fun onAnimationEnd(view: View) {
            // The view is set to GONE and alpha is restored to 1, so the next time it is shown it
            // is opaque.
            view.visibility = View.GONE
            view.alpha = 1f
            view.isDrawingCacheEnabled = false
        }

        // animation cancel
        override fun onAnimationCancel(view: View) {}
    }
}
