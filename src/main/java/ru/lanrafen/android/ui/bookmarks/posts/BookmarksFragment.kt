/*
 * Shows a paged, searchable list of bookmarked posts and passes user actions to a
 * BookmarksPostsPresenter, which answers through the BookmarksView callbacks. Scrolling near the
 * end requests the next page through the endless listener, while swipe-refresh and search
 * submission reset the paging state and ask for page 0 again. The fields page and loading and the
 * scroll listener's own counters are shared by these paths, so any reset must clear both. The
 * presenter's view is set in onResume and cleared in onStop. The search listener is attached in
 * onResume and removed in onPause.
 */
package ru.lanrafen.android.ui.bookmarks.posts

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.fragment_bookmarks.*
import org.koin.android.ext.android.getKoin
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.PostAdapter
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.ui.bookmarks.BookmarksActivity
import ru.lanrafen.android.ui.community.posts.post.PostActivity
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.search.MaterialSearchView

class BookmarksFragment : BaseFragment(), BookmarksView, MaterialSearchView.QuerySubmitListener {

    companion object {
        fun create(): Fragment {
            return BookmarksFragment()
        }
    }

    // Resolved from the Koin container on first use
    private val presenter by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<BookmarksPostsPresenter>() }
    private lateinit var scrollListener: EndlessScrollListener
    private var searchView: MaterialSearchView? = null
    /**
     * Index of the last requested page; it is 0 until the scroll listener asks for more, and
     * resetPaging sets it back to 0.
     */
    private var page = 0
    private val pageSize = 10
    /**
     * Set by showEndOfList and cleared only by resetPaging. While true, requestPage ignores
     * scroll-triggered page requests.
     */
    private var loading = false
    private val adapter = PostAdapter()
    private var query = ""
    /**
     * Set by the first addPosts and never cleared here, so onResume keeps reloading until some
     * page has arrived.
     */
    private var postsLoaded = false

    private fun resetPaging() {
        page = 0
        loading = false
    }

    private fun setupRecycler() {
        adapter.setOnPostClickListener { post ->
            presenter.getFullPost(post.id)
        }
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        // The returned listener is kept so that error, end-of-list and reset callbacks can roll
        // back or reset its paging state.
        scrollListener = recyclerView.addEndlessListener { _, nextPage ->
            requestPage(nextPage)
        }
    }

    private fun setupRefresh() {
        swipeRefreshLayout.setupSwipeRefreshLayout()
        swipeRefreshLayout.setOnRefreshListener { onRetry() }
    }

    private fun requestPage(page: Int) {
        // The flag is only read here, not set, so repeated scroll triggers before a response are
        // not blocked by it.
        if (!loading) {
            // Posting delays the adapter change until the current scroll callback has returned,
            // since RecyclerView rejects adapter changes during scroll or layout.
            recyclerView.post {
                adapter.showProgress()
                this.page = page
                presenter.pagingBookmarks(query, this.page, pageSize)
            }
        }
    }

    override fun openPost(post: Post) {
        context?.apply {
            val intent = Intent(this, PostActivity::class.java)
            intent.putExtra("extra.POST", post)
            startActivity(intent, null)
        }
    }

    override fun getAnchorView(): View {
        return contentLayout
    }

    override fun hideErrors() {
        scrollListener.rollbackPage()
        adapter.hideProgress()
    }

    /**
     * Also runs on swipe-refresh; it resets both the listener's and the fragment's counters so the
     * refresh starts at page 0 with the current query.
     */
    override fun onRetry() {
        scrollListener.resetPage()
        resetPaging()
        presenter.refreshBookmarks(query, page, pageSize)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false)
    }

    fun attachSearchView() {
        // The nullable cast gives null when the fragment is detached, but it throws if the host is
        // another activity type.
        val activity = activity as BookmarksActivity?
        if (activity != null) {
            searchView = activity.materialSearchView
            if (searchView != null) {
                // Clearing first keeps repeated resumes from registering this fragment more than
                // once.
                searchView!!.clearQuerySubmitListeners()
                searchView!!.addQuerySubmitListener(this)
                if (query.isNotEmpty()) {
                    searchView!!.setQuery(query)
                    searchView!!.open()
                } else {
                    searchView!!.hideSearchLayout()
                }
            }
            // The search action is offered only when the list already holds posts.
            if (adapter.isEmpty())
                activity.hideSearchItem()
            else
                activity.showSearchItem()
        }
    }

    override fun showEndOfList() {
        // This blocks further scroll-driven requests until onRetry or a new query calls
        // resetPaging.
        loading = true
        scrollListener.resetLoading()
        adapter.hideProgress()
        recyclerView.stopScroll()
    }

    override fun onStop() {
        super.onStop()
        presenter.setView(null)
    }

    /**
     * A true value shows the search title. A false value shows the bookmarks title only before the
     * end of the list; after showEndOfList, showEmpty(false) changes nothing.
     */
    override fun showEmpty(show: Boolean) {
        if (show) {
            emptyView.visible()
            emptyViewTitle.text = getString(R.string.empty_title_find)
        } else if (!loading) {
            emptyView.visible()
            emptyViewTitle.text = getString(R.string.empty_bookmarks_title)
        }
        // This mirrors the branches above: the search item is hidden exactly when a title was
        // shown.
        if (show || !loading) (activity as BookmarksActivity).hideSearchItem()
    }

    override fun addPosts(posts: List<Post>) {
        // This lets the scroll listener fire again for the next page.
        scrollListener.resetLoading()
        postsLoaded = true
        adapter.appendPosts(posts)
        recyclerView.stopScroll()
    }

    override fun hideEmpty() {
        emptyView.gone()
        (activity as BookmarksActivity).showSearchItem()
    }

    override fun replacePosts(posts: List<Post>) {
        // Unlike addPosts, this leaves the scroll listener and postsLoaded unchanged.
        adapter.setPosts(posts)
    }

    override fun onQuerySubmitted(text: String) {
        // The stored query is reused by later page requests, refreshes and resumes.
        this.query = text
        scrollListener.resetPage()
        resetPaging()
        presenter.searchBookmarks(this.query, page, pageSize)
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        attachSearchView()
        if (isReady || !postsLoaded) {
            // The flag is cleared before loading, so the next resume reloads only while no list has
            // arrived yet.
            isReady = false
            // On the first resume this sends an empty query and page 0.
            presenter.getBookmarks(query, page, pageSize)
        }
    }

    override fun onPause() {
        super.onPause()
        // attachSearchView adds the listener back on the next resume.
        if (searchView != null) {
            searchView!!.removeQuerySubmitListener(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
        setupRefresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
