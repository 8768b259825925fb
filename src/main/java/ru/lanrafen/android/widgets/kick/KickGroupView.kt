/*
 * A list row showing days and a time, with a sliding container that reveals a delete button. The
 * touch listener passes each event to a GestureDetector for taps and measures horizontal travel
 * from down to up or cancel. Past 150 px, a leftward move opens the row and a rightward one closes
 * it. setOnClickListener must be called first, because taps and delete both invoke the lateinit
 * callback.
 */
package ru.lanrafen.android.widgets.kick

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.layout_kick_group_view.view.*
import kotlin.math.abs

class KickGroupView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr) {

    companion object

    private var downX= 0F
    private var upX= 0F
    /**
     * Invoking it before setOnClickListener throws UninitializedPropertyAccessException.
     */
    private lateinit var clickListener: (delete: Boolean) -> Unit

    private val gestureDetector = GestureDetector(context, TapListener())

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_kick_group_view, this, true)
        slidingContainer.setOnTouchListener { view, event ->
            gestureDetector.onTouchEvent(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { downX = event.x }
                MotionEvent.ACTION_UP -> {
                    upX = event.x
                    // Example: down at 400 and up at 200 gives a travel of 200, over 150 and
                    // leftward, so the row opens.
                    if (abs(upX - downX) > 150) {
                        if (upX > downX) {
                            animateSlide(false, false)
                        } else { animateSlide(true, false) }
                    }
                }
                // Cancel is handled like up, so a swipe interrupted by a parent still settles open
                // or closed.
                MotionEvent.ACTION_CANCEL -> {
                    upX = event.x
                    if (abs(upX - downX) > 150) {
                        if (upX > downX) {
                            animateSlide(false, false)
                        } else { animateSlide(true, false) }
                    }
                }
            }
            // Returning false leaves the event unclaimed by this listener.
            false
        }
        kickGroupDelete.setOnClickListener {
            clickListener(true)
            animateSlide(false, true)
        }
    }

    fun setDays(days: String) {
        kickGroupDays.text = days
    }

    fun setTime(time: String) {
        kickGroupTime.text = time
    }

    /**
     * Takes a lambda and is separate from View.setOnClickListener.
     */
    fun setOnClickListener(l: (delete: Boolean) -> Unit) {
        this.clickListener = l
    }

    private fun animateSlide(open: Boolean, delete: Boolean) {
        // Opening shifts the container left by the delete button's width; after a delete, a zero
        // duration snaps it shut.
        val to = if (open) -context.resources.getDimension(R.dimen.kick_group_view_delete_width) else 0f
        val duration = if (delete) 0L else 200L
        ViewCompat.animate(slidingContainer).x(to).setDuration(duration)
    }

    /**
     * onSingleTapConfirmed fires only after the double-tap timeout passes, so taps are reported
     * with a short delay.
     */
    private inner class TapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(motionEvent: MotionEvent?): Boolean {
            clickListener(false)
            return true
        }
    }
}
