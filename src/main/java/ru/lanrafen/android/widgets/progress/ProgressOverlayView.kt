/*
 * A LinearLayout that inflates the progress bar layout into itself. It is later removed through
 * its parent.
 */
package ru.lanrafen.android.widgets.progress

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import com.hitechrush.jaxarush.R

class ProgressOverlayView(context: Context) : LinearLayout(context) {

  init {
    LayoutInflater.from(context).inflate(
      R.layout.layout_progress_bar,
      this,
      true
    )
  }

  /**
   * The parent must be a ViewGroup. The removal is posted, so it runs later rather than
   * immediately.
   */
  fun removeFromParent() {
    (parent as ViewGroup).apply {
      post {
        this.removeView(this@ProgressOverlayView)
        this.postInvalidate()
      }
    }
  }
}
