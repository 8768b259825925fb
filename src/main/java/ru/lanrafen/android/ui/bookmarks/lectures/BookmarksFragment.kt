/*
 * Shows bookmarked lectures in a paged list with search and pull-to-refresh. The presenter is
 * attached in onResume and detached in onDestroyView. Scrolling near the end requests the next
 * page through the endless listener. A submitted search or a refresh resets paging and asks for
 * page 0 with the current query. The presenter answers through the BookmarksView callbacks, which
 * update the adapter, the empty view and the activity's search item. The query, the page number
 * and the loading flag are shared by all these paths.
 */
package ru.lanrafen.android.ui.bookmarks.lectures

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hitechrush.jaxarush.R
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.LectureAdapter
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.extensions2.addDivider
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.ui.bookmarks.BookmarksActivity
import ru.lanrafen.android.ui.course.lectures.lecture.LectureActivity
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.search.MaterialSearchView

class BookmarksFragment : BaseFragment(), BookmarksView, MaterialSearchView.QuerySubmitListener {

    private val adapter = LectureAdapter()
    /**
     * Assigned in setupRecycler, which runs from onViewCreated. Any callback that touches it
     * before then (refresh, error hiding, end of list, showing lectures) would throw.
     */
    private lateinit var scrollListener: EndlessScrollListener

    /**
     * Set true only by showEndOfList and set false only by resetPaging. While it is true,
     * requestPage ignores scroll requests and showEmptyState(false) leaves the empty view
     * unchanged.
     */
    private var loading = false
    private var page: Int = 0
    private val presenter: BookmarksLecturesPresenter by inject()
    /**
     * Sent with every presenter request, whether initial, paging, refresh or search.
     */
    private val pageSize = 10
    private var searchView: MaterialSearchView? = null
    /**
     * Holds the last submitted search text and stays empty until the first search. It is reused by
     * every page, refresh and initial request, and is restored into the search view on attach.
     */
    private var query = ""

    private fun resetPaging() {
        page = 0
        loading = false
    }

    private fun setupRecycler() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Only the clicked lecture's key goes to the presenter.
        adapter.setClickListener { presenter.getFullLecture(it.key) }
        adapter.disableAnimation()
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        recyclerView.addDivider()
        // The page number chosen by the endless listener is passed to requestPage. The returned
        // listener is kept so that refresh, search and error handling can reset or roll back its
        // page.
        scrollListener = recyclerView.addEndlessListener { _, page ->
            requestPage(page)
        }
    }

    private fun setupRefresh() {
        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        refreshLayout.setupSwipeRefreshLayout()
        refreshLayout.setOnRefreshListener {
            onRetry()
        }
    }

    private fun requestPage(page: Int) {
        if (loading) return
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Defers the progress row and the request out of the scroll callback that triggered them.
        // The stored page changes only when the posted block actually runs.
        recyclerView.post {
            adapter.addProgress()
            this.page = page
            presenter.pagingBookmarks(query, this.page, pageSize)
        }
    }

    override fun getAnchorView(): View? = view?.findViewById<FrameLayout>(R.id.contentLayout)

    override fun hideErrors() {
        // Asks the scroll listener to roll back its page and drops the progress row added by
        // requestPage.
        scrollListener.rollbackPage()
        adapter.removeProgress()
    }

    override fun onRetry() {
        // Both the listener's page and the fragment's page and loading flag are reset, so
        // refreshing after the end of the list was reached allows paging again.
        scrollListener.resetPage()
        resetPaging()
        presenter.refreshBookmarks(query, page, pageSize)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false)
    }

    fun attachSearchView() {
        // Returns if the fragment is not attached. The cast assumes the host is BookmarksActivity.
        val activity = activity ?: return
        val bookmarksActivity = activity as BookmarksActivity
        searchView = bookmarksActivity.materialSearchView
        searchView?.apply {
            // Listeners are cleared first, so re-attaching on every resume does not register this
            // fragment twice.
            clearQuerySubmitListeners()
            addQuerySubmitListener(this@BookmarksFragment)
            // A non-empty query is written back into the search view and the view is opened, so
            // the search stays visible when the fragment resumes.
            if (query.isNotEmpty()) {
                setQuery(query)
                open()
            } else {
                hideSearchLayout()
            }
        }
        // The search item is offered only while the adapter holds lectures.
        if (adapter.isEmpty()) {
            bookmarksActivity.hideSearchItem()
        } else {
            bookmarksActivity.showSearchItem()
        }
    }

    override fun showEndOfList() {
        // Marking loading as true blocks further page requests until onRetry or a new search calls
        // resetPaging.
        loading = true
        scrollListener.resetLoading()
        adapter.removeProgress()
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.stopScroll()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onDestroyView() {
        presenter.setView(null)
        super.onDestroyView()
    }

    /**
     * The search item is hidden when a search finds nothing or no lectures are listed.
     */
    override fun showEmptyState(show: Boolean) {
        // With true, the empty view gets the nothing-found title. With false, it gets the
        // no-bookmarks title unless the end of the list was already reached.
        if (show) {
            val emptyView = requireView().findViewById<LinearLayout>(R.id.emptyView)
            emptyView.visible()
            val emptyText = requireView().findViewById<TextView>(R.id.emptyViewTitle)
            emptyText.text = getString(R.string.empty_title_find)
        } else {
            if (!loading) {
                val emptyView = requireView().findViewById<LinearLayout>(R.id.emptyView)
                emptyView.visible()
                val emptyText = requireView().findViewById<TextView>(R.id.emptyViewTitle)
                emptyText.text = getString(R.string.empty_bookmarks_title)
            }
        }

        val activity = activity as BookmarksActivity
        if (show || adapter.isEmpty()) {
            activity.hideSearchItem()
        }
    }

    override fun showLectures(list: List<Lecture>) {
        // The list is handed to adapter.addLectures, and the scroll listener's loading state is
        // reset so a later scroll can request again.
        scrollListener.resetLoading()
        adapter.addLectures(list)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.stopScroll()
    }

    override fun hideEmptyState() {
        val emptyView = requireView().findViewById<LinearLayout>(R.id.emptyView)
        emptyView.gone()
        (activity as BookmarksActivity).showSearchItem()
    }

    override fun appendLectures(list: List<Lecture>) {
        // The list is handed to adapter.setLectures.
        adapter.setLectures(list)
    }

    override fun onQuerySubmitted(text: String) {
        // A new search restarts paging from page 0 with the new text.
        query = text
        scrollListener.resetPage()
        resetPaging()
        presenter.searchBookmarks(query, page, pageSize)
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        attachSearchView()
        // Clearing isReady limits the initial load to one per set flag instead of one per resume.
        if (isReady) {
            isReady = false
            presenter.getBookmarks(query, page, pageSize)
        }
    }

    override fun onPause() {
        super.onPause()
        // The listener is removed while paused. attachSearchView adds it back on resume.
        searchView?.removeQuerySubmitListener(this)
    }

    override fun openLecture(lecture: Lecture) {
        val context = context ?: return
        val intent = Intent(context, LectureActivity::class.java)
        // The whole lecture goes under the "extra.LECTURE" key.
        intent.putExtra("extra.LECTURE", lecture)
        context.startActivity(intent, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
        setupRefresh()
    }

    companion object Factory {
        fun newInstance(): Fragment = BookmarksFragment()
    }

}
