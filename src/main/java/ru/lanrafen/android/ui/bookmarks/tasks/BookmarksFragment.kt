/*
 * Shows a paged, searchable list of bookmarked tasks and acts as the TasksView that
 * BookmarksTasksPresenter drives. Scrolling near the end calls loadPage, and the presenter answers
 * through appendTasks, setTasks, showEndOfList and the empty-view methods. Pull-to-refresh and
 * search submissions reset paging to offset 0 and ask for a list that replaces the current one.
 * The presenter is attached and the host activity's search view rebound on every resume, and the
 * presenter is detached when the view or fragment is destroyed.
 */
package ru.lanrafen.android.ui.bookmarks.tasks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.fragment_bookmarks.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.TaskAdapter
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.core.showTaskActivity
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.ui.bookmarks.BookmarksActivity
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.search.MaterialSearchView

class BookmarksFragment : BaseFragment(), TasksView, MaterialSearchView.QuerySubmitListener {

    private val presenter by inject<BookmarksTasksPresenter>()

    private var searchView: MaterialSearchView? = null

    private var offset = 0
    /**
     * Becomes true only in showEndOfList, after a page comes back empty. While it is true,
     * loadPage requests nothing and the non-search empty view is suppressed; resetPaging clears
     * it.
     */
    private var isLoading = false

    private lateinit var scrollListener: EndlessScrollListener

    private var adapter = TaskAdapter(false)

    private val pageSize = 10

    private var query = ""

    private fun resetPaging() {
        offset = 0
        isLoading = false
    }

    private fun setupRecyclerView() {
        adapter.setListener { context?.showTaskActivity(it) }

        with(recyclerView) {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = this@BookmarksFragment.adapter

            // The listener's page value goes straight to loadPage as the new offset, and the
            // returned listener is kept so later callbacks can reset or roll back its paging.
            scrollListener = addEndlessListener { _, page -> loadPage(page) }
        }
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.run {
            setupSwipeRefreshLayout()
            setOnRefreshListener { this@BookmarksFragment.onRetry() }
        }
    }

    private fun loadPage(newOffset: Int) {
        if (!isLoading) {
            // Posting moves the adapter change out of the scroll callback that triggered it.
            recyclerView.post {
                adapter.addProgress()
                offset = newOffset
                presenter.pagingBookmarks(query, offset, pageSize)
            }
        }
    }

    override fun getAnchorView(): View = contentLayout

    override fun hideErrors() {
        // Rolling back the page and dropping the progress row lets the same page be requested
        // again on a later scroll.
        scrollListener.rollbackPage()
        adapter.removeProgress()
    }

    override fun onRetry() {
        scrollListener.resetPage()
        resetPaging()
        // Refresh replaces the list through setTasks instead of appending to it.
        presenter.refreshBookmarks(query, offset, pageSize)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_bookmarks, container, false)

    fun bindSearchView() {
        activity?.let {
            val activity = it as BookmarksActivity

            searchView = activity.materialSearchView.apply {
                // Clearing first leaves this fragment as the only submit listener on the
                // activity's shared search view, even after several resumes.
                clearQuerySubmitListeners()
                addQuerySubmitListener(this@BookmarksFragment)
                if (query.isNotEmpty()) {
                    setQuery(query)
                    open()
                } else {
                    hideSearchLayout()
                }
            }

            if (adapter.isTaskListEmpty()) activity.hideSearchItem() else activity.showSearchItem()
        }
    }

    override fun showEndOfList() {
        isLoading = true
        scrollListener.resetLoading()
        adapter.removeProgress()
        recyclerView.stopScroll()
    }

    override fun showEmptyView(isSearch: Boolean) {
        if (isSearch) {
            emptyView.visible()
            emptyViewTitle.text = getString(R.string.empty_title_find)
        } else if (!isLoading) {
            emptyView.visible()
            emptyViewTitle.text = getString(R.string.empty_bookmarks_title)
        }

        // The host must be a BookmarksActivity, because the cast throws otherwise.
        if (isSearch || !isLoading) (activity as BookmarksActivity).hideSearchItem()
    }

    override fun appendTasks(tasks: List<Task>) {
        scrollListener.resetLoading()
        adapter.appendTasks(tasks)
        recyclerView.stopScroll()
    }

    override fun hideEmptyView() {
        emptyView.gone()
        (activity as BookmarksActivity).showSearchItem()
    }

    override fun setTasks(tasks: List<Task>) {
        adapter.setTasks(tasks)
    }

    override fun onQuerySubmitted(text: String) {
        query = text

        scrollListener.resetPage()
        resetPaging()
        presenter.searchBookmarks(query, offset, pageSize)
    }

    override fun onResume() {
        super.onResume()
        presenter.attachView(this)
        bindSearchView()
        // The first load runs only when the base class's isReady flag is set, and clearing it
        // first keeps later resumes from loading again.
        if (isReady) {
            isReady = false
            presenter.getBookmarks(query, offset, pageSize)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.attachView(null)
    }

    override fun onDestroyView() {
        // Detaching before the view goes away makes presenter callbacks hit a null view instead of
        // views that no longer exist.
        presenter.attachView(null)
        super.onDestroyView()
    }

    override fun onStop() {
        super.onStop()
        // The listener is added back by bindSearchView on the next onResume.
        searchView?.removeQuerySubmitListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupSwipeRefresh()
    }

    companion object {

        fun newInstance(): Fragment = BookmarksFragment()
    }
}
