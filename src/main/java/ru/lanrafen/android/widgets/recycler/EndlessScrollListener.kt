/*
 * Calls onLoadMore with an increasing page number when a scroll reaches the list end that the
 * orientation value selects. The loading flag arms the trigger. It fires once and then waits for
 * resetLoading, rollbackPage or resetPage. The page starts at 0, so the first request asks for
 * page 1.
 */
package ru.lanrafen.android.widgets.recycler

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager, private val orientation: Int) :
  RecyclerView.OnScrollListener() {

  private var page = 0;
  /**
   * True means armed. A firing sets it false until one of the reset methods runs.
   */
  private var loading = true

  abstract fun onLoadMore(page: Int, totalItemsCount: Int)

  fun resetLoading() {
    loading = true
  }

  /**
   * Undoes the increment, so after a failed page 3 the next trigger asks for page 3 again.
   */
  fun rollbackPage() {
    page--
    loading = true
  }

  fun resetPage() {
    page = 0
    loading = true
  }

  override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
    val itemCount = layoutManager.itemCount
    when (orientation) {
      LinearLayoutManager.VERTICAL -> {
        // Only dy of 1 or less passes. The load fires once the list can no longer scroll up.
        if(dy > 1) return;
        if (loading) {
          if (!view.canScrollVertically(-1)) {
            loading = false
            onLoadMore(++page, itemCount)
          }
        }
      }
      // Orientation value 2 fires on downward scrolls once the first visible position plus the
      // child count reaches itemCount. Example: 15 + 5 >= 20.
      2 -> {
        if(dy < 1) return;
        if (loading) {
          layoutManager.apply {
            if (childCount + findFirstVisibleItemPosition() >= itemCount) {
              loading = false
              onLoadMore(++page, itemCount)
            }
          }
        }
      }
    }
  }
}
