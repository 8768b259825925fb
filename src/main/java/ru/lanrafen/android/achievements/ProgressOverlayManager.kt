/*
 * Adds at most one ProgressOverlayView and removes it on dismissProgress. The state lives in this
 * manager, not in the view tree, so one instance tracks one overlay at a time.
 */
package ru.lanrafen.android.achievements

import android.view.ViewGroup
import ru.lanrafen.android.widgets.progress.ProgressOverlayView

class ProgressOverlayManager {
    private var progressView: ProgressOverlayView? = null
    private var isShowing: Boolean = false

    fun showProgress(rootView: ViewGroup) {
        if (progressView == null && !isShowing) {
            val view = rootView.context.let {
                ProgressOverlayView(it).apply {
                    progressView = this
                    isShowing = true
                }
            }
            rootView.addView(view)
        }
    }

    fun dismissProgress() {
        if (isShowing) {
            progressView?.removeFromParent()
            // Dropping the reference lets the next showProgress create a new view.
            progressView = null
            isShowing = false
        }
    }
}
