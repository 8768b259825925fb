/*
 * Drives a bottom bar inside a CoordinatorLayout. Snackbars are anchored above the bar, and
 * vertical nested scrolls slide the bar out of view or back in. The same scroll callback also
 * searches the layout for a NestedScrollView inside a SwipeRefreshLayout inside a LinearLayout.
 * When that view is scrolled fully to its end, the bar is shown again and the scroll view is
 * lifted by bottom_view_lecture_height so its content stays above the bar.
 */
package ru.lanrafen.android.widgets.behaviors

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.extensions2.dpToPixels

class BottomBarLectureNavigationBehavior(private val context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<View>(context, attrs) {

    /**
     * Смещение позиции SnackBar при его появлении
     */
    private fun adjustSnackbar(child: View, snackBar: Snackbar.SnackbarLayout) {
        val snackLayoutParams = snackBar.layoutParams
        if (snackLayoutParams is CoordinatorLayout.LayoutParams) {
            // Anchoring to the child with TOP gravity places the snackbar directly above the bar.
            snackLayoutParams.setAnchorId(child.id)
            snackLayoutParams.anchorGravity = Gravity.TOP
            snackLayoutParams.gravity = Gravity.TOP
            snackBar.layoutParams = snackLayoutParams

            // The snackbar is pulled up only when its y is within dpToPixels(4f) of the top.
            // Example: y 3 with a margin of 8 gives offset -5, so translationY becomes -5.
            val offset = snackBar.y - context.dpToPixels(4f)
            if (offset < 0) {
                snackBar.translationY = offset
            }
        }
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        if (dependency is Snackbar.SnackbarLayout) {
            adjustSnackbar(child, dependency)
        }
        // The base result is returned, so the snackbar adjustment happens as a side effect each
        // time CoordinatorLayout asks about a dependency.
        return super.layoutDependsOn(parent, child, dependency)
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        // translationY is then clamped to the range 0 to height. Example: height 56 and
        // translation 40 with dy 30 gives 56, fully hidden, while dy -50 gives 0. consumed is left
        // untouched, so the scroll still reaches its target.
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        //Hide or show the child while scrolling
        child.translationY = Math.max(0f, Math.min(child.height.toFloat(), child.translationY + dy))

        //When the lecture is scrolled to its end, show the child and lift the content above it
        val viewCount = coordinatorLayout.childCount
        for (i in 0 until viewCount) {
            val view = coordinatorLayout.getChildAt(i)
            if (view is LinearLayout) {
                val firstChild = view.getChildAt(0)
                if (firstChild is SwipeRefreshLayout) {
                    val nestedScrollView = firstChild.getChildAt(0)
                    if (nestedScrollView is NestedScrollView){
                        // The end is matched exactly: content 2000 in a 1500 viewport counts only
                        // at scrollY 500. Any other position resets the lift to 0.
                        if (nestedScrollView.scrollY == nestedScrollView.getChildAt(0).measuredHeight - nestedScrollView.measuredHeight){
                            child.translationY =0F
                            nestedScrollView.translationY = -context.resources.getDimension(R.dimen.bottom_view_lecture_height)
                        }else{
                            nestedScrollView.translationY = 0f
                        }

                    }
                }
            }
        }
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        //Ensure we react to vertical scrolling
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
    }

}
