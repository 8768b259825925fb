/*
 * Shows bookmarked comments as an endlessly scrolled, searchable list and serves as the
 * BookmarkCommentsView that the injected presenter calls back into. Scroll page requests,
 * pull-to-refresh through onRetry, and submitted queries all reach the presenter with the current
 * query, offset and page size of 10. The view is attached in onResume and detached in
 * onDestroyView. On each resume the fragment also rebinds the activity's shared search view to
 * itself.
 */
package ru.lanrafen.android.ui.bookmarks.comments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.fragment_bookmarks.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.BookmarkCommentAdapter
import ru.lanrafen.android.domain.entity.bookmark.BookmarkComment
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.addSecondaryDivider
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.ui.bookmarks.BookmarksActivity
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.search.MaterialSearchView

class BookmarkCommentsFragment : BaseFragment(), BookmarkCommentsView, MaterialSearchView.QuerySubmitListener {

    /**
     * Holds the page number from the scroll listener, not an item count; for example, page 2 sends
     * offset 2 with pageSize 10. Refresh and search reset it to 0.
     */
    private var offset = 0

    private var searchView: MaterialSearchView? = null
    /**
     * Refreshing is set by showEndOfList and cleared by resetPaging. While it is true, page
     * requests are dropped and the no-bookmarks empty view stays hidden.
     */
    private var refreshing = false
    private val presenter: BookmarksCommentsPresenter by inject()
    private var adapter = BookmarkCommentAdapter()
    /**
     * Current search text, sent with every page, refresh and search request; setupSearchView
     * reopens the search view with it when it is not empty.
     */
    private var query = ""
    private val pageSize = 10
    /**
     * Assigned in setupRecycler from onViewCreated, so hideErrors, onRetry, showEndOfList,
     * setComments and onQuerySubmitted must not run before the view exists.
     */
    private lateinit var scrollListener: EndlessScrollListener

    override fun getAnchorView(): View? = contentLayout

    private fun resetPaging() {
        offset = 0
        refreshing = false
    }

    private fun setupRecycler() {
        // A click asks the presenter to load the discussion, which comes back through
        // openDiscussion.
        adapter.setListener {
            presenter.loadDiscussion(it)
        }
        with(recyclerView) {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = this@BookmarkCommentsFragment.adapter
            addSecondaryDivider()
            scrollListener = addEndlessListener { _, page ->
                requestPage(page)
            }
        }
    }

    private fun setupSwipeRefresh() = with(swipeRefreshLayout) {
        setupSwipeRefreshLayout()
        setOnRefreshListener {
            onRetry()
        }
    }

    // Pages are not requested while a refresh is in progress
    private fun requestPage(page: Int) {
        if (refreshing) {
            return
        }
        // Posting defers the loading-item insert until after the scroll callback, because
        // RecyclerView rejects adapter changes made during scrolling or layout.
        recyclerView.post {
            adapter.showLoadingItem()
            offset = page
            presenter.loadNextPage(query, offset, pageSize)
        }
    }

    override fun openDiscussion(comment: BookmarkComment, discussion: Discussion) {
        // Returns without opening anything when the fragment is detached.
        val context = context ?: return
        val intent = Intent(context, DiscussionsActivity::class.java)
        intent.putExtra("extra.DISCUSSION", discussion)
        intent.putExtra("extra.NEW_COMMENT_ID", comment.id)
        context.startActivity(intent, null)
    }

    override fun hideErrors() {
        // Rolls back the page counter so the failed page is requested again on the next scroll.
        scrollListener.rollbackPage()
        adapter.removeLoadingItem()
    }

    override fun onRetry() {
        // Restarts paging from page 0 and clears refreshing, so pull-to-refresh re-enables paging
        // after showEndOfList.
        scrollListener.resetPage()
        resetPaging()
        presenter.refreshBookmarks(query, offset, pageSize)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false)
    }

    fun setupSearchView() {
        activity?.let {
            // Assumes the host is BookmarksActivity; any other host makes this cast throw.
            val bookmarksActivity = it as BookmarksActivity
            searchView = bookmarksActivity.materialSearchView
            searchView?.let { view ->
                view.clearQuerySubmitListeners()
                view.addQuerySubmitListener(this@BookmarkCommentsFragment)
                if (query.isNotEmpty()) {
                    view.setQuery(query)
                    view.open()
                } else {
                    view.hideSearchLayout()
                }
            }
            // The search item is offered only while the list has items.
            if (adapter.isEmpty()) {
                bookmarksActivity.hideSearchItem()
            } else {
                bookmarksActivity.showSearchItem()
            }
        }
    }

    override fun showEndOfList() {
        // Blocks further requestPage calls until onRetry or a new query resets paging.
        refreshing = true
        scrollListener.resetLoading()
        adapter.removeLoadingItem()
        recyclerView.stopScroll()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onDestroyView() {
        // Detached before super so late presenter callbacks do not touch views that are being
        // destroyed.
        presenter.setView(null)
        super.onDestroyView()
    }

    override fun showEmptyView(isSearch: Boolean) {
        when (isSearch) {
            true -> {
                emptyView.visible()
                emptyViewTitle.text = getString(R.string.empty_title_find)
            }

            else -> {
                // After the end of the list has been reached, an empty result outside search
                // leaves the empty view hidden.
                if (!refreshing) {
                    emptyView.visible()
                    emptyViewTitle.text = getString(R.string.empty_bookmarks_title)
                }
            }
        }
        // The search item is hidden for an empty search result, or for an empty non-search result
        // while not refreshing.
        if (isSearch || !refreshing) (activity as BookmarksActivity).hideSearchItem()
    }

    /**
     * Adds the given comments after those already shown and clears the listener's loading flag so
     * the next page can be requested.
     */
    override fun setComments(comments: List<BookmarkComment>) {
        scrollListener.resetLoading()
        adapter.appendComments(comments)
        recyclerView.stopScroll()
    }

    override fun hideEmptyView() {
        emptyView.gone()
        (activity as BookmarksActivity).showSearchItem()
    }

    /**
     * Replaces everything shown with the given comments.
     */
    override fun appendComments(comments: List<BookmarkComment>) {
        adapter.replaceComments(comments)
    }

    override fun onQuerySubmitted(query: String) {
        this.query = query
        // A new query restarts paging from page 0 with the listener reset.
        scrollListener.resetPage()
        resetPaging()
        presenter.searchBookmarks(this.query, offset, pageSize)
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        setupSearchView()
        // isReady is consumed here, so the initial load runs only once and later resumes do not
        // reload.
        if (isReady) {
            isReady = false
            presenter.loadBookmarks(query, offset, pageSize)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
        setupSwipeRefresh()
    }

    companion object {
        fun create(): Fragment = BookmarkCommentsFragment()
    }
}
