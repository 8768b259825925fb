/*
 * Slides a bottom bar out of view as content scrolls down and back in as it scrolls up, within a
 * CoordinatorLayout. It also anchors any Snackbar to the bar's top edge so the two never overlap.
 * The bar moves only through translationY, so its layout position stays fixed.
 */
package ru.lanrafen.android.widgets.behaviors

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.snackbar.Snackbar
import ru.lanrafen.android.extensions2.dpToPixels

class BottomBarNavigationBehavior(private val context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<View>(context, attrs) {

    /**
     * Смещение позиции SnackBar при его появлении
     */
    private fun adjustSnackbar(child: View, snackBar: Snackbar.SnackbarLayout) {
        val snackLayoutParams = snackBar.layoutParams
        if (snackLayoutParams is CoordinatorLayout.LayoutParams) {
            // TOP anchor gravity puts the snackbar just above the bar.
            snackLayoutParams.setAnchorId(child.id)
            snackLayoutParams.anchorGravity = Gravity.TOP
            snackLayoutParams.gravity = Gravity.TOP
            snackBar.layoutParams = snackLayoutParams

            // Only a snackbar sitting less than dpToPixels(4f) from the top is translated up, by
            // that negative offset.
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
        // Returns the base result, so the snackbar adjustment is a side effect of the dependency
        // query.
        return super.layoutDependsOn(parent, child, dependency)
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        // After the base call, translationY becomes translationY + dy clamped to 0..height: 0 is
        // fully shown and height is fully hidden. consumed is not changed.
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        //Hide or show the child while scrolling
        child.translationY = Math.max(0f, Math.min(child.height.toFloat(), child.translationY + dy))
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        //Ensure we react to vertical scrolling
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
    }

}
