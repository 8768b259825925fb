/*
 * Shows a paged, searchable list of forum questions in a RecyclerView and sends every load to
 * ForumQuestionsPresenter, which answers through the ForumView callbacks. The first page is
 * requested once from onResume, and scrolling near the end asks for the next page through
 * scheduleLoadMore. Pull-to-refresh and search submissions reset paging and start again from
 * offset 0. Paging state lives in offset, isEndReached and the EndlessScrollListener, and the
 * callbacks use requireView and scrollListener, so they must only arrive while the view created in
 * onViewCreated exists. The order comes from the arguments or saved state, and the query is kept
 * across resumes.
 */
package ru.lanrafen.android.ui.forum.questions

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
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
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.ForumAdapter
import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.addHidingScrollListener
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.ui.forum.ForumActivity
import ru.lanrafen.android.ui.forum.question.ForumQuestionActivity
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.search.MaterialSearchView

class ForumFragment : BaseFragment(), ForumView, MaterialSearchView.QuerySubmitListener {
    private val presenter: ForumQuestionsPresenter by inject()
    private lateinit var scrollListener: EndlessScrollListener
    /**
     * Offset last sent to the presenter; it is 0 for the first page and after resetPaging.
     */
    private var offset = 0
    /**
     * Set by onEndReached and cleared only by resetPaging; while true, no further pages are
     * requested.
     */
    private var isEndReached = false
    private val adapter = ForumAdapter()
    /**
     * Never changed in this class, so every request uses "ALL".
     */
    private var category = "ALL"
    /**
     * Last submitted search text; empty means no search, which is also a condition for
     * insertNewQuestion to prepend.
     */
    private var query = ""
    /**
     * Sort order from the arguments or the saved bundle; insertNewQuestion compares it with
     * "RELEVANCE" and "NEW".
     */
    private var order = ""
    /**
     * Null when the host is not a ForumActivity; every use goes through a safe call.
     */
    private var searchView: MaterialSearchView? = null
    private val pageSize = 10

    companion object {
        fun newInstance(order: String): Fragment {
            val fragment = ForumFragment()
            val bundle = Bundle()
            // The same key is read back in restoreViewState.
            bundle.putString("extra.FORUM_QUESTION_ORDER", order)
            fragment.arguments = bundle

            return fragment
        }

    }


    override fun getAnchorView(): View? {
        return requireView().findViewById<FrameLayout>(ViewIds.rootLayout)
    }

    /**
     * Returns paging to the first page; both callers also reset the scroll listener's page so the
     * two agree.
     */
    private fun resetPaging() {
        offset = 0
        isEndReached = false
    }

    private fun setupRecyclerView() {
        // The adapter is a field that outlives the view, so on a recreated view this skips the
        // call; RecyclerView.Adapter.setHasStableIds throws once observers are registered.
        if (!adapter.hasStableIds()) adapter.setHasStableIds(true)

        // Opens ForumQuestionActivity for the tapped question, passing its id; nothing happens if
        // the fragment has no context.
        adapter.setClickListener {
            context?.apply {
                startActivity(Intent(this, ForumQuestionActivity::class.java).apply {
                    putExtra("extra.FORUM_QUESTION_ID", it.id)
                }, null)
            }
        }
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).let {
            it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.VERTICAL, false)
            it.adapter = adapter
            // Assigned only here, from onViewCreated. The view callbacks use it, so they must not
            // run before the view exists.
            // The listener hands (items count, page), so `offset` here is the page: a page index.
            scrollListener = it.addEndlessListener { page: Int, offset: Int ->
                scheduleLoadMore(page, offset)
            }
            // Hides or shows the host's FAB while scrolling, but only when the host is a
            // ForumActivity.
            it.addHidingScrollListener {
                (activity as? ForumActivity)?.setFabHidden(it)
            }
        }
    }

    private fun setupSearchView() {
        searchView = (activity as? ForumActivity)?.getSearchView()
        searchView?.apply {
            // Drops listeners left by earlier registrations so this fragment alone handles
            // submissions; onPause removes it again.
            clearQuerySubmitListeners()
            clearQueryChangeListeners()
            addQuerySubmitListener(this@ForumFragment)
            // Restores an earlier search: a kept query "x" reopens the search layout showing "x",
            // and an empty one keeps it hidden.
            if (query.isNotEmpty()) {
                setQuery(query)
                open()
            } else {
                hideSearchLayout()
            }
        }
    }

    private fun setupSwipeRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).let {
            it.setupSwipeRefreshLayout()
            // Pull-to-refresh restarts the list from the first page through onRetry.
            it.setOnRefreshListener {
                onRetry()
            }
        }
    }

    private fun scheduleLoadMore(page: Int, newOffset: Int) {
        // After onEndReached, scroll triggers are ignored until a refresh or a new search.
        if (!isEndReached) {
            // Posted because RecyclerView forbids adapter changes inside a scroll callback; the
            // loading row is added before the request goes out.
            requireView().findViewById<RecyclerView>(ViewIds.recyclerView).post {
                adapter.addProgress()
                offset = newOffset
                presenter.pagingForumQuestions(category, query, order, offset, pageSize)
            }
        }
    }

    override fun hideEmptyView() {
        requireView().findViewById<LinearLayout>(ViewIds.emptyView).gone()
    }

    override fun showQuestions(forumQuestions: List<ForumQuestion>) {
        // Lets the scroll listener trigger the next page again.
        scrollListener.resetLoading()
        adapter.appendQuestions(forumQuestions)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).stopScroll()
    }

    override fun hideErrors() {
        // After a failed page load, the listener's page is stepped back so the same page is asked
        // for again, and the loading row is removed.
        scrollListener.rollbackPage()
        adapter.removeProgress()
    }

    /**
     * Restarts from the first page with the current query and order.
     */
    override fun onRetry() {
        scrollListener.resetPage()
        resetPaging()
        presenter.refreshForumQuestions(category, query, order, offset, pageSize)
    }


    override fun restoreViewState(bundle: Bundle?) {
        // With no saved state, the order comes from the arguments set by newInstance; otherwise it
        // comes from the saved bundle.
        if(bundle == null) {
            arguments?.let { order = it.getStringExt("extra.FORUM_QUESTION_ORDER") }
        } else {
            order = bundle.getStringExt("extra.FORUM_QUESTION_ORDER")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first so items inflated by the host or by another fragment are not duplicated.
        menu.clear()
        inflater.inflate(R.menu.menu_forum, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun insertNewQuestion(forumQuestion: ForumQuestion) {
        // New questions go to the top only for an unfiltered list sorted by RELEVANCE or NEW; with
        // a search or any other order, nothing changes.
        if (query.isEmpty() && (order == "RELEVANCE" || order == "NEW")) {
            // The safe call makes this a no-op without a view; prependQuestion returns the
            // position to scroll to.
            view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.run {
                scrollToPosition(this@ForumFragment.adapter.prependQuestion(forumQuestion))
                hideEmptyView()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_forum_questions, container, false)
    }

    override fun onEndReached() {
        // Stops scheduleLoadMore from asking for more pages and removes the loading row.
        isEndReached = true
        scrollListener.resetLoading()
        adapter.removeProgress()
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).stopScroll()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is told when the fragment is destroyed, not when its view is.
        presenter.onDestroy()
    }

    override fun showEmptyState(show: Boolean) {
        // Both branches show the empty view. True means a search found nothing and false means
        // there are no questions; false after the end was reached changes nothing.
        if (show) {
            requireView().findViewById<LinearLayout>(ViewIds.emptyView).visible()
            requireView().findViewById<TextView>(ViewIds.emptyViewTitle).text =
                    getString(R.string.empty_title_find)
        } else if (!isEndReached) {
            requireView().findViewById<LinearLayout>(ViewIds.emptyView).visible()
            requireView().findViewById<TextView>(ViewIds.emptyViewTitle).text =
                    getString(R.string.empty_title_questions)
        }
    }

    fun updateQuestion(forumQuestion: ForumQuestion) {
        view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.run {
            // Scrolls to the position the adapter returns for the updated question, then shows or
            // hides the empty view depending on whether the adapter is now empty.
            scrollToPosition(this@ForumFragment.adapter.updateQuestion(forumQuestion))

            if (this@ForumFragment.adapter.isEmpty())
                showEmptyState(false)
            else
                hideEmptyView()
        }
    }

    override fun onQuerySubmitted(text: String) {
        // Paging is reset and the text stored before page 0 is requested, so later pages use the
        // same query.
        scrollListener.resetPage()
        resetPaging()
        query = text
        presenter.searchForumQuestions(category, query, order, offset, pageSize)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Every item returns true, not only search.
            R.id.search -> {
                searchView?.open()
            }
        }
        return true
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupSwipeRefresh()
    }

    override fun addQuestions(forumQuestions: List<ForumQuestion>) {
        // Replaces the adapter's list, unlike showQuestions, which appends.
        adapter.setQuestions(forumQuestions)
    }

    override fun onResume() {
        super.onResume()
        // The view is set again on every resume, before any load is requested here.
        presenter.setView(this)
        setupSearchView()

        // Load the first page only once
        if (isReady) {
            // Cleared before the request so later resumes do not load again.
            isReady = false
            presenter.getForumQuestions(category, query, order, offset, pageSize)
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with setupSearchView in onResume, so a paused fragment receives no submissions.
        searchView?.removeQuerySubmitListener(this)
    }
}
