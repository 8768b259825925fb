/*
 * A ViewPager that sets its height to its tallest child and ignores swipe gestures unless they are
 * allowed. Swiping is off by default; setAllowSwipe flips a flag that both touch handlers check.
 */
package ru.lanrafen.android.widgets.viewpager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

/**
 * Пример, как контролировать поведение ViewPager
 */
class MeasuredViewPager(context: Context, attrs: AttributeSet?) :
    ViewPager(context, attrs) {
    /**
     * Starts false, so touch paging stays blocked until setAllowSwipe(true) is called.
     */
    private var allowSwipe = false

    /**
     * Returning false here keeps touches with the pages.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = if (allowSwipe) {
        super.onInterceptTouchEvent(event)
    } else {
        false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = childCount
        var maxHeight = 0

        for (i in 0 until count) {
            val child: View = getChildAt(i)
            // An UNSPECIFIED height lets each child report its natural height under the pager's
            // width.
            child.measure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            val h = child.measuredHeight
            if (h > maxHeight)
                maxHeight = h
        }

        // Children of 120 and 200 px give EXACTLY 200; with no children or all zero, the incoming
        // spec is kept.
        val height = if (maxHeight != 0)
            MeasureSpec.makeMeasureSpec(
                maxHeight, MeasureSpec.EXACTLY
            )
        else
            heightMeasureSpec

        super.onMeasure(widthMeasureSpec, height)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = if (allowSwipe) {
        super.onTouchEvent(event)
    } else {
        false
    }

    fun setAllowSwipe(allow: Boolean) {
        allowSwipe = allow
    }
}
