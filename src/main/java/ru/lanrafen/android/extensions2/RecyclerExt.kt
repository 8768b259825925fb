/*
 * RecyclerView and SwipeRefreshLayout setup helpers. Each one adds a listener or decoration, so
 * calling one twice adds it twice.
 */
package ru.lanrafen.android.extensions2

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.recycler.ScrollToggleListener

/**
 * Pages on scrolling toward orientation's end (see EndlessScrollListener: 2 is the bottom, the
 * default). The list needs a LinearLayoutManager already set. onLoadNextPage gets the item count and
 * the page.
 */
fun RecyclerView.addEndlessListener(
    orientation: Int = 2,
    onLoadNextPage: (Int, Int) -> Unit
): EndlessScrollListener {
    // The cast fails if no layout manager is set or if it is not a LinearLayoutManager.
    val listener = object : EndlessScrollListener(layoutManager as LinearLayoutManager, orientation) {
        // The arguments are swapped: onLoadMore gives (page, total), while the callback gets
        // (total, page).
        override fun onLoadMore(page: Int, totalItemsCount: Int) = onLoadNextPage(totalItemsCount, page)
    }
    addOnScrollListener(listener)
    // Returned so the caller can hold on to the listener it added.
    return listener
}

fun RecyclerView.addDivider() {
    addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
}

fun RecyclerView.addSecondaryDivider() {
    addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
        // The !! throws if the divider drawable resource cannot be loaded.
        setDrawable(ContextCompat.getDrawable(context, R.drawable.divider_secondary)!!)
    })
}

/**
 * hide is true when the list scrolls down away from its top and false when it comes back.
 */
fun RecyclerView.addHidingScrollListener(onToggle: (hide: Boolean) -> Unit) {
    // ScrollToggleListener decides when to call onHide and onShow. This only maps those calls to
    // true and false.
    addOnScrollListener(object : ScrollToggleListener() {
        override fun onHide() = onToggle(true)
        override fun onShow() = onToggle(false)
    })
}

/**
 * A FAB stays extended while the list is at or scrolled back toward its top.
 */
fun RecyclerView.addFabExtendedListener(onExtended: (extended: Boolean) -> Unit) =
    addHidingScrollListener { hide -> onExtended(!hide) }

/**
 * Runs disable when the user starts dragging the list.
 */
fun RecyclerView.disableAnimationOnAdapter(disable: () -> Unit) {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Only a user drag triggers this; scrolls started from code never reach the DRAGGING
            // state.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) disable()
        }
    })
}

fun SwipeRefreshLayout.setupSwipeRefreshLayout() {
    // Colours the refresh spinner; the refresh action itself is set elsewhere.
    setColorSchemeResources(R.color.swipe_refresh_progress)
}
