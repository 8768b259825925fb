/*
 * Keeps a floating view above both a BottomNavigationView and any Snackbar in a CoordinatorLayout
 * by setting translationY during dependency checks.
 */
package ru.lanrafen.android.widgets.behaviors

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

class FabBottomBarNavBehaviour(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<View>(context, attrs) {

    /**
     * Holds the negative height of the last BottomNavigationView seen, and stays 0 until one is
     * seen.
     */
    private var bottomOffset = 0

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        if (dependency is Snackbar.SnackbarLayout) {
            // Example: navigation height 56 and snackbar height 48 give translationY -104. A
            // snackbar of height 0 leaves only -56.
            child.translationY = if (dependency.height == 0) bottomOffset.toFloat() else (-dependency.height + bottomOffset).toFloat()
        } else if (dependency is BottomNavigationView) {
            bottomOffset = -dependency.height
            child.translationY = bottomOffset.toFloat()
        }
        return super.layoutDependsOn(parent, child, dependency)
    }
}
