/*
 * Calls onHide after more than 150 px of downward scrolling while shown, and onShow after more
 * than 150 px of upward scrolling while hidden. When the first item is fully visible, it always
 * shows. The recycler must use a LinearLayoutManager.
 */
package ru.lanrafen.android.widgets.recycler

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class ScrollToggleListener : RecyclerView.OnScrollListener() {

  companion object {
    private const val SCROLL_LIMIT = 150
  }

  /**
   * Sums only the dy that would flip the state: positive while shown, negative while hidden. It
   * resets on a threshold toggle but not on the top-of-list show.
   */
  private var scrollAccumulator = 0
  private var shown: Boolean = true

  abstract fun onHide()

  abstract fun onShow()

  override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
    super.onScrolled(recyclerView, dx, dy)
    with(recyclerView.layoutManager as LinearLayoutManager) {
      if (findFirstCompletelyVisibleItemPosition() == 0) {
        if (!shown) {
          onShow()
          shown = true
        }
      } else {
        when {
          // The threshold is checked before this event's dy is added. Example: scrolls of 100 and
          // 60 reach 160, and the next callback hides.
          scrollAccumulator > SCROLL_LIMIT && shown -> {
            onHide()
            shown = false
            scrollAccumulator = 0
          }
          scrollAccumulator < -SCROLL_LIMIT && !shown -> {
            onShow()
            shown = true
            scrollAccumulator = 0
          }
        }
      }

      if ((shown && dy > 0) || (!shown && dy < 0)) {
        scrollAccumulator += dy
      }
    }
  }

}
