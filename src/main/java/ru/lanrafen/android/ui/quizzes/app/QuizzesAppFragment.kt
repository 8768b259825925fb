/*
 * Shows a list of quizzes and keeps the current status, quest, level and search query, passing all
 * four to QuizzesAppPresenter on every load, refresh, search or filter. The presenter answers
 * through the QuizzesView methods here, which fill QuizAdapter and show or hide the empty view.
 * onViewCreated sets up the list and pull-to-refresh. onResume then attaches this view to the
 * presenter, hooks up the activity's search view and runs the first load when isReady is set. The
 * four filter values survive recreation through getViewState and restoreViewState, which share the
 * same bundle keys.
 */
package ru.lanrafen.android.ui.quizzes.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.fragment_quizzes_app.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.QuizAdapter
import ru.lanrafen.android.dialog.FilterDialog
import ru.lanrafen.android.domain.entity.quiz.Quiz
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.ui.quizzes.app.quiz.QuizAppActivity
import ru.lanrafen.android.widgets.search.MaterialSearchView

class QuizzesAppFragment : BaseFragment(), QuizzesView, MaterialSearchView.QuerySubmitListener,
        FilterDialog.FilterDialogListener {

    private val quizzesAdapter = QuizAdapter(false)
    private val presenter by inject<QuizzesAppPresenter>()

    /**
     * These four values are the only filter state, and every presenter call receives all of them;
     * onReset clears just quest and level.
     */
    private var status: String = ""
    private var quest: String = ""
    private var level: String = ""
    private var query: String = ""

    /**
     * Owned by the hosting activity and fetched again in setupSearch on each resume, so it is
     * never cached across hosts.
     */
    private var searchView: MaterialSearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected get called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any items already in the menu, so only the items from menu_quizzes_app remain.
        menu.clear()
        inflater.inflate(R.menu.menu_quizzes_app, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_quizzes_app, container, false)

    private fun setupQuizList() {
        quizzesAdapter.showProgress = true
        quizzesAdapter.setListener { quiz ->
            activity?.let {
                val intent = Intent(it, QuizAppActivity::class.java).apply {
                    putExtra("extra.QUIZ", quiz)
                }
                // Started from the activity with request code 99, so the result reaches the
                // activity's onActivityResult, not this fragment's.
                it.startActivityForResult(intent, 99, null)
            }
        }
        with(quizzesRecyclerView) {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = quizzesAdapter
        }
    }

    private fun setupRefresh() {
        with(swipeRefreshLayout) {
            setupSwipeRefreshLayout()
            // A pull-to-refresh goes through onRetry, which reloads with the current query and
            // filters.
            setOnRefreshListener { onRetry() }
        }
    }

    override fun hideEmptyView() {
        emptyView.gone()
    }

    override fun onRetry() {
        presenter.refreshQuizzes(query, status, quest, level)
    }

    override fun showEmptyView(searching: Boolean) {
        // Both branches make emptyView visible; the flag only picks the title.
        if (searching) {
            emptyView.visible()
            emptyViewTitle.text = getString(R.string.empty_title_find)
        } else {
            emptyView.visible()
            emptyViewTitle.text = getString(R.string.empty_title_quizzes)
        }
    }

    override fun restoreViewState(savedState: Bundle?) {
        // Arguments give the initial status; a saved state, if present, then overwrites it along
        // with the other three values.
        arguments?.let {
            status = it.getStringExt("extra.QUIZ_STATUS")
        }
        savedState?.let {
            status = it.getStringExt("extra.QUIZ_STATUS")
            quest = it.getStringExt("extra.QUEST")
            level = it.getStringExt("extra.QUEST_LEVEL")
            query = it.getStringExt("extra.QUERY")
        }
    }

    /**
     * Keys must match those read in restoreViewState.
     */
    override fun getViewState() = Bundle().apply {
        putString("extra.QUIZ_STATUS", status)
        putString("extra.QUEST", quest)
        putString("extra.QUEST_LEVEL", level)
        putString("extra.QUERY", query)
    }

    override fun showFinishedQuizzes(quizzes: List<Quiz>) {
        // Finished quizzes are appended, while showAvailableQuizzes replaces the whole list.
        quizzesAdapter.addQuizzes(quizzes)
        quizzesRecyclerView.stopScroll()
    }

    override fun showAvailableQuizzes(quizzes: List<Quiz>) {
        quizzesAdapter.replaceQuizzes(quizzes)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupQuizList()
        setupRefresh()
    }

    override fun onResume() {
        super.onResume()
        // The view is attached on every resume, before any load, so presenter callbacks have a
        // target.
        presenter.setView(this)
        setupSearch()
        if (isReady) {
            // Cleared first so the initial load runs only once per time isReady becomes true.
            isReady = false
            presenter.getQuizzes(query, status, quest, level)
        }
    }

    override fun onReset() {
        quest = ""
        level = ""
        // Reset keeps the query and status, so an active search stays applied.
        presenter.filterQuizzes(query, status, quest, level)
    }

    override fun onApply(quest: String, level: String, status: String) {
        this.quest = quest
        this.level = level
        presenter.filterQuizzes(query, this.status, quest, level)
    }

    private fun showFilterDialog() {
        // The dialog opens with the current quest and level, and it reports back through onApply
        // or onReset because this fragment is its listener.
        FilterDialog.newInstance(quest, level, "", 2)
                .also { dialog -> dialog.setListener(this) }
                .show(childFragmentManager, FilterDialog::class.java.name)
    }

    override fun onQuerySubmitted(query: String) {
        // Stored so getViewState keeps it and setupSearch reopens the search with it.
        this.query = query
        presenter.searchQuizzes(query, status, quest, level)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.filter -> showFilterDialog()
            R.id.search -> searchView?.open()
        }
        // Returns true for every item, including ids that are not handled above.
        return true
    }

    override fun onStop() {
        super.onStop()
        // setupSearch adds the listener again on the next resume.
        searchView?.removeQuerySubmitListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    fun setupSearch() {
        activity?.let {
            // Throws ClassCastException if the host is not a QuizzesAppActivity.
            it as QuizzesAppActivity
            searchView = it.getSearchView()
            searchView?.run {
                // Clearing first ensures this fragment is registered only once, however many times
                // onResume runs.
                clearQuerySubmitListeners()
                addQuerySubmitListener(this@QuizzesAppFragment)
                // A stored query reopens the search with that text, for example after a saved
                // state is restored.
                if (query.isNotEmpty()) {
                    setQuery(query)
                    open()
                } else hideSearchLayout()
            }
            // This reflects the adapter at resume time, which is before the load started in
            // onResume has delivered anything.
            if (quizzesAdapter.isEmpty())
                it.hideSearchMenuItem()
            else
                it.showSearchMenuItem()
        }
    }

    override fun getAnchorView(): View? = contentLayout

    companion object {
        /**
         * The status goes into arguments, which restoreViewState reads when no saved state
         * overrides it.
         */
        fun newInstance(status: String): Fragment = QuizzesAppFragment().apply {
            arguments = Bundle().apply {
                putString("extra.QUIZ_STATUS", status)
            }
        }
    }
}
