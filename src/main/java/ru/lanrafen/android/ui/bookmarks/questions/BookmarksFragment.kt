/*
 * Shows bookmarked questions in a paged, searchable list, turning the presenter's BookmarksView
 * calls into list and empty-state changes. Scrolling near the end, pulling to refresh and
 * submitting a search each send the current query, page and page size to the presenter. The
 * presenter answers through showQuestions, appendQuestions, showEndOfList and the empty-state
 * methods. The fragment is attached to the presenter from onResume until onDestroyView. The page,
 * end-of-list flag and query are shared by every request and are reset together before a refresh
 * or new search.
 */
package ru.lanrafen.android.ui.bookmarks.questions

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
import org.koin.android.ext.android.getKoin
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.QuestionsAdapter
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.ui.bookmarks.BookmarksActivity
import ru.lanrafen.android.ui.help.questions.question.QuestionActivity
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.search.MaterialSearchView

class BookmarksFragment : BaseFragment(),
        BookmarksView, MaterialSearchView.QuerySubmitListener {

    /**
     * Created in setupRecyclerView, so it can't be used before onViewCreated; it keeps its own
     * page count, which is reset or rolled back alongside the page field.
     */
    private lateinit var scrollListener: EndlessScrollListener

    private var searchView: MaterialSearchView? = null
    /**
     * Starts at zero and is overwritten in loadPage with the page the scroll listener reports.
     */
    private var page = 0
    /**
     * Set true only by showEndOfList; loadPage then requests nothing more until resetPaging clears
     * it.
     */
    private var loading: Boolean = false
    private val pageSize = 10
    /**
     * Kept outside the view so attachSearchView can reopen the search with it; empty until a query
     * is submitted.
     */
    private var query = ""

    private var adapter = QuestionsAdapter()

    private fun resetPaging() {
        page = 0
        loading = false
    }

    /**
     * Resolved from Koin on first use, then reused; the lock-free lazy mode relies on reads from
     * the main thread.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<BookmarksQuestionsPresenter>()
    }

    private fun setupRecyclerView() {

        // Opens QuestionActivity with the tapped question under "extra.QUESTION"; nothing happens
        // once the fragment has no context.
        adapter.setClickListener { question ->
            context?.let {
                it.startActivity(
                        Intent(it, QuestionActivity::class.java).apply {
                            putExtra("extra.QUESTION", question)
                        }, null)
            }
        }

        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
            adapter = this@BookmarksFragment.adapter
            scrollListener = addEndlessListener { count, page ->
                loadPage(count, page)
            }
        }
    }

    private fun setupRefresh() {
        val view = requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
        view.setupSwipeRefreshLayout()
        view.setOnRefreshListener { onRetry() }
    }

    private fun loadPage(totalItemsCount: Int, curPage: Int) {
        if (!loading) {
            // Posted, so the progress row and the page change happen after the listener's callback
            // returns.
            requireView().findViewById<RecyclerView>(ViewIds.recyclerView).post {
                adapter.addProgress()
                page = curPage
                presenter.pagingBookmarks(query, page, pageSize)
            }
        }
    }

    override fun getAnchorView(): View? {
        return view?.findViewById<FrameLayout>(ViewIds.contentLayout)
    }

    /**
     * Rolls back the scroll listener's page and drops the progress row that loadPage added.
     */
    override fun hideErrors() {
        scrollListener.rollbackPage()
        adapter.removeProgress()
    }

    /**
     * Resets both page counters, which also lifts the end-of-list block, then reloads the current
     * query from page 0.
     */
    override fun onRetry() {
        scrollListener.resetPage()
        resetPaging()
        presenter.refreshBookmarks(query, page, pageSize)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(
                R.layout.fragment_bookmarks, container, false)
    }

    /**
     * Clearing the listeners first leaves this fragment as the only submit listener; a stored
     * query is restored and the search opened, otherwise the search layout is hidden.
     */
    fun attachSearchView(): Unit {
        (activity as BookmarksActivity?)?.also {
            searchView = it.materialSearchView.also {
                it.clearQuerySubmitListeners()
                it.addQuerySubmitListener(this)
                if (query.isNotEmpty()) {
                    it.setQuery(query)
                    it.open()
                }
                else {
                    it.hideSearchLayout()
                }
            }
            // The search item is offered only when the list has items.
            if (adapter.isEmpty())
                it.hideSearchItem()
            else
                it.showSearchItem()
        }
    }

    override fun showEndOfList() {
        loading = true
        scrollListener.resetLoading()
        adapter.removeProgress()
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).stopScroll()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onDestroyView() {
        // Detached before the view is torn down, then reattached in onResume.
        presenter.setView(null)
        super.onDestroyView()
    }

    /**
     * An empty search always shows the search text; the plain empty text shows only before the end
     * of the list is reached, and the search item is hidden in both cases.
     */
    override fun showEmptyState(isSearchEmptyState: Boolean) {
        if (isSearchEmptyState) {
            requireView().findViewById<LinearLayout>(ViewIds.emptyView).visible()
            requireView().findViewById<TextView>(ViewIds.emptyViewTitle).text = getString(R.string.empty_title_find)
        }
        else if (!loading) {
            requireView().findViewById<LinearLayout>(ViewIds.emptyView).visible()
            requireView().findViewById<TextView>(ViewIds.emptyViewTitle).text = getString(R.string.empty_bookmarks_title)
        }
        if (isSearchEmptyState || !loading) (activity as BookmarksActivity).hideSearchItem()
    }

    override fun appendQuestions(questions: List<Question>) {
        scrollListener.resetLoading()
        adapter.appendQuestions(questions)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).stopScroll()
    }

    override fun hideEmptyState() {
        requireView().findViewById<LinearLayout>(ViewIds.emptyView).gone()
        (activity as BookmarksActivity).showSearchItem()
    }

    override fun showQuestions(items: List<Question>) {
        adapter.setQuestions(items)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupRefresh()
    }

    /**
     * A new query restarts paging from page 0 and asks for a search rather than a refresh.
     */
    override fun onQuerySubmitted(text: String) {
        query = text
        scrollListener.resetPage()
        resetPaging()
        presenter.searchBookmarks(query, page, pageSize)
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        attachSearchView()
        // isReady is inherited; clearing it means only one resume loads the first page.
        if (isReady) {
            isReady = false
            presenter.getBookmarks(query, page, pageSize)
        }
    }

    override fun onStop() {
        super.onStop()
        // Registered again by attachSearchView on the next resume.
        searchView?.removeQuerySubmitListener(this)
    }

    companion object {

        fun newInstance(): Fragment {
            return BookmarksFragment()
        }

    }
}
