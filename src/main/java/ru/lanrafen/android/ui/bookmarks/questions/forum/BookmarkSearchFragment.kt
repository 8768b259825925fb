/*
 * Shows bookmarked forum questions in a paged list and lets the user search them through the host
 * BookmarksActivity's search view. Lifecycle callbacks bind the fragment to an injected presenter
 * as its view. User actions such as swipe refresh, submitting a query or scrolling near the end
 * call presenter load methods with the shared query, page and pageSize fields. The presenter
 * answers through the view callbacks, which update the adapter, the empty view and the activity's
 * search item. The searchActive flag is set by clearResults and cleared by resetPaging, and while
 * it is set no further pages are requested.
 */
package ru.lanrafen.android.ui.bookmarks.questions.forum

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
import ru.lanrafen.android.adapter.ForumAdapter
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.ui.bookmarks.BookmarksActivity
import ru.lanrafen.android.ui.forum.question.ForumQuestionActivity
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.search.MaterialSearchView

class BookmarkSearchFragment : BaseFragment(),
                               BookmarkSearchView,
                               MaterialSearchView.QuerySubmitListener {

    /**
     * Taken from the host activity in attachSearchView and kept so that onPause can detach this
     * listener.
     */
    private var searchView: MaterialSearchView? = null
    private lateinit var scrollListener: EndlessScrollListener
    private val adapter = ForumAdapter()
    /**
     * Current search text; when it is empty, attachSearchView hides the search layout instead of
     * reopening it.
     */
    private var query: String = ""
    /**
     * Page last requested: reset to 0 for a new search or refresh, otherwise taken from the scroll
     * listener.
     */
    private var page: Int = 0
    private val pageSize: Int = 10
    /**
     * While true, loadNextPage does nothing.
     */
    private var searchActive = false

    private val presenter by inject<BookmarksForumQuestionsPresenter>()

    companion object {
        fun newInstance() : Fragment {
            return BookmarkSearchFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
        setupRefresh()
    }

    override fun onResume() {
        super.onResume()
        // The view is attached before any load, so that presenter results have a target.
        requirePresenter().setView(view = this)

        attachSearchView()

        // isReady comes from BaseFragment; clearing it means this first load runs only until the
        // flag is set again.
        if (isReady) {
            isReady = false
            requirePresenter().getBookmarks(query = query,
                                            pageNumber = page,
                                            pageSize = pageSize)
        }
    }

    override fun onPause() {
        super.onPause()
        searchView?.removeQuerySubmitListener(listener = this)
    }

    override fun onDestroy() {
        super.onDestroy()
        requirePresenter().onDestroy()
    }

    override fun onDestroyView() {
        // This is detached before super so the presenter stops calling methods that use
        // requireView, which throws once the view is gone.
        requirePresenter().setView(view = null)
        super.onDestroyView()
    }

    override fun getAnchorView(): FrameLayout {
        return requireView().findViewById(R.id.contentLayout)
    }

    override fun hideErrors() {
        // Steps the scroll listener back a page so that the failed page can be requested again,
        // and drops the loading row.
        scrollListener.rollbackPage()
        adapter.removeProgress()
    }

    override fun onRetry() {
        // Swipe refresh also calls this method: paging restarts from page 0 and the current query
        // is kept.
        scrollListener.resetPage()
        resetPaging()
        requirePresenter().refreshBookmarks(query = query,
                                            pageNumber = page,
                                            pageSize = pageSize)
    }

    override fun onQuerySubmitted(query: String) {
        // The query is stored before the call so that later pages and retries reuse it.
        this.query = query
        scrollListener.resetPage()
        resetPaging()
        requirePresenter().searchBookmarks(query = query,
                                           pageNumber = page,
                                           pageSize = pageSize)
    }

    override fun clearResults() {
        // Marks paging as finished and stops any fling, so the endless listener does not trigger
        // another load.
        searchActive = true
        scrollListener.resetLoading()
        adapter.removeProgress()

        requireView().findViewById<RecyclerView>(R.id.recyclerView).stopScroll()
    }

    override fun showEmptyView(show: Boolean) {
        // With show false, the bookmarks empty title appears only outside a search. The search
        // item is hidden too, unless an empty last page has ended paging.
        if (show) {
            requireView().findViewById<LinearLayout>(R.id.emptyView).visible()
            requireView().findViewById<TextView>(R.id.emptyViewTitle).text = getString(R.string.empty_title_find)
        } else if (searchActive.not()) {
            requireView().findViewById<LinearLayout>(R.id.emptyView).visible()
            requireView().findViewById<TextView>(R.id.emptyViewTitle).text = getString(R.string.empty_bookmarks_title)
        }
        if (show || searchActive.not()) (activity as BookmarksActivity).hideSearchItem()
    }

    override fun showQuestions(forumQuestions: List<ForumQuestion>) {
        // resetLoading lets the scroll listener ask for the next page once this page has been
        // added.
        scrollListener.resetLoading()
        adapter.appendQuestions(forumQuestions = forumQuestions)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).stopScroll()
    }

    override fun hideEmptyView() {
        requireView().findViewById<LinearLayout>(R.id.emptyView).gone()
        (activity as BookmarksActivity).showSearchItem()
    }

    override fun appendQuestions(forumQuestions: List<ForumQuestion>) {
        // Passes the list to adapter.setQuestions, whereas showQuestions goes through
        // adapter.appendQuestions.
        adapter.setQuestions(forumQuestions = forumQuestions)
    }

    private fun requirePresenter(): BookmarksForumQuestionsPresenter = presenter

    private fun resetPaging() {
        page = 0
        searchActive = false
    }

    private fun setupRecyclerView() {
        adapter.setClickListener { question ->
            context?.let { ctx ->
                val questionIntent = Intent(ctx, ForumQuestionActivity::class.java)
                // The question id travels under this extra key; nothing starts if the fragment has
                // no context.
                questionIntent.putExtra("extra.FORUM_QUESTION_ID", question.id)
                ctx.startActivity(questionIntent, null)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            val vertical = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            layoutManager = vertical
            adapter = this@BookmarkSearchFragment.adapter

            // The listener is kept so that the view callbacks can reset it, roll it back or
            // unblock it.
            scrollListener = this.addEndlessListener(
                    onLoadNextPage = { length, page -> loadNextPage(length = length, page = page) }
            )
        }
    }

    private fun setupRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .apply {
                setupSwipeRefreshLayout()
                setOnRefreshListener {
                    onRetry()
                }
            }
    }

    private fun loadNextPage(length: Int, page: Int) {
        if (searchActive.not() ) {
            // Posted so the progress row is added after the current scroll callback, because
            // RecyclerView forbids adapter changes during one.
            requireView().findViewById<RecyclerView>(R.id.recyclerView).post {
                adapter.addProgress()
                this.page = page
                requirePresenter().pagingBookmarks(query = query,
                                                   pageNumber = this.page,
                                                   pageSize = pageSize)
            }
        }
    }

    fun attachSearchView() {
        activity?.let { a ->
            (a as BookmarksActivity).let { act  ->
                searchView = act.materialSearchView
                searchView?.apply {
                    // Clearing first leaves this fragment as the only submit listener, even after
                    // repeated onResume calls.
                    clearQuerySubmitListeners()
                    addQuerySubmitListener(this@BookmarkSearchFragment)

                    // Restores a query kept across pause and resume, for example when returning
                    // from a question screen.
                    if (query.isNotEmpty()) {
                        setQuery(query)
                        open()
                    } else {
                        hideSearchLayout()
                    }
                }

                // The search item is offered only when the list has results to search.
                if (adapter.isEmpty()) {
                    act.hideSearchItem()
                } else {
                    act.showSearchItem()
                }
            }
        }
    }
}
