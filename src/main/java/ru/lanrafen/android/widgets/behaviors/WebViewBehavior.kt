/*
 * Hides and shows a header during vertical nested scrolls of an AppWebView. The header is the
 * coordinator's first child, and it moves up through translationY while the web view's top edge
 * follows in step. Both values are clamped between the header fully shown (translation 0, top =
 * header height) and fully hidden (translation −height, top 0). The method never writes to
 * consumed.
 */
package ru.lanrafen.android.widgets.behaviors

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import ru.lanrafen.android.ui.webview.AppWebView

class WebViewBehavior(private val context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<AppWebView>(context, attrs) {
	override fun onStartNestedScroll(
		coordinatorLayout: CoordinatorLayout,
		child: AppWebView,
		directTargetChild: View,
		target: View,
		axes: Int,
		type: Int,
	) = axes == ViewCompat.SCROLL_AXIS_VERTICAL

	override fun onNestedPreScroll(
		coordinatorLayout: CoordinatorLayout,
		child: AppWebView,
		target: View,
		dx: Int,
		dy: Int,
		consumed: IntArray,
		type: Int
	) {
		val topView = coordinatorLayout.getChildAt(0)

		// If the content is already scrolled past the header while the header still shows, the
		// header snaps hidden and the web view snaps to the top.
		if (topView.translationY.toInt() != -topView.height
			&& child.scrollY > topView.height
		) {
			topView.translationY = -topView.height.toFloat()
			child.top = 0
			return
		}
		// These early returns skip work when the header is already at the limit the scroll
		// direction pushes toward.
		if (child.top == 0 && dy > 0) {
			return
		}
		if (child.top == topView.height && dy < 0) {
			return
		}
		if (child.scrollY >= topView.height) {
			return
		}
		if (topView.translationY >= -topView.height) {
			topView.translationY = topView.translationY - dy
		} else {
			topView.translationY = -topView.height.toFloat()
		}
		if (topView.translationY > 0) {
			topView.translationY = 0F
		}
		if (topView.translationY < -topView.height) {
			topView.translationY = -topView.height.toFloat()
		}
		// Example with a header of 100: top 100 and dy 30 gives 70, while top 10 and dy 30 gives
		// −20, which clamps to 0.
		if (child.top - dy in 0..topView.height) {
			child.top = child.top - dy
		} else if (child.top - dy < 0) {
			child.top = 0
		} else if (child.top - dy > topView.height) {
			child.top = topView.height
		}
		super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
	}
}
