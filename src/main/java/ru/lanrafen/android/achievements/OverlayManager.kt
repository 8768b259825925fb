/*
 * Shows a NoNetworkView on top of a root view group, at most one per root, detected through a
 * fixed view id. The view's click callback either runs the queued actions or dismisses the
 * overlay.
 */
package ru.lanrafen.android.achievements

import android.view.View
import android.view.ViewGroup
import ru.lanrafen.android.nonetwork.NoNetworkView

class OverlayManager {
    /**
     * Fixed id that isViewMissing and dismissView use to find an overlay added earlier.
     */
    private val viewId = 100124
    private val actions = mutableListOf<() -> Unit>()

    private fun runAllActions() {
        actions.forEach { runnable -> runnable.invoke() }
    }

    /**
     * Lambdas are compared by equality, so only the same instance is skipped as a duplicate.
     */
    fun addAction(action: () -> Unit) {
        if (!actions.contains(action)) {
            actions.add(action)
        }
    }

    private fun isViewMissing(rootView: ViewGroup): Boolean {
        return rootView.findViewById<View>(viewId) == null
    }

    fun showOverlay(rootView: ViewGroup) {
        if (!isViewMissing(rootView)) return
        val context = rootView.context
        val overlayView = NoNetworkView(context)
        overlayView.id = viewId
        // The flag passed by the view selects the branch: true runs the actions, false dismisses
        // the overlay.
        overlayView.setOnClickListener { onInternetAppear ->
            if (onInternetAppear) {
                runAllActions()
            } else {
                overlayView.dismiss()
            }
        }
        rootView.addView(overlayView)
    }

    fun dismissView(rootView: ViewGroup) {
        (rootView.findViewById<View>(viewId) as NoNetworkView?)?.let {
            it.dismiss()
        }
    }
}
