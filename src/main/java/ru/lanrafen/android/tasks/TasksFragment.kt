/*
 * Shows a paged, searchable and filterable list of tasks for one task status, and passes each list
 * change to an injected TasksPresenter2. The presenter calls back through the TasksView methods to
 * fill, append to or empty the adapter. Filter, search and pull-to-refresh all reset paging to
 * offset 0 before asking the presenter again. Endless scrolling raises the offset one page at a
 * time. Query, quest, difficulty and status survive recreation through getViewState and
 * restoreViewState.
 */
package ru.lanrafen.android.tasks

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
import kotlinx.android.synthetic.main.fragment_tasks.*
import org.koin.android.ext.android.inject

import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.TaskAdapter
import ru.lanrafen.android.dialog.FilterDialog
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.core.showTaskActivity
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.addFabExtendedListener
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.search.MaterialSearchView

class TasksFragment : BaseFragment(), TasksView, FilterDialog.FilterDialogListener,
        MaterialSearchView.QuerySubmitListener {
    /**
     * Number of items asked for per page. It is also the step that refreshTaskItems adds to the
     * current offset.
     */
    private val pageSize = 10

    /**
     * Set by showEmptyState and cleared only by resetPaging. While true, loadNextPage does nothing
     * and showEmptyView skips its non-search text.
     */
    private var isLoadingStopped = false

    private var filterType = "ALL"

    private lateinit var scrollListener: EndlessScrollListener

    private val presenter: TasksPresenter2 by inject()

    private var adapter: TaskAdapter = TaskAdapter(false)

    private val platform = "MOBILE"

    private var searchView: MaterialSearchView? = null
    
    private var query: String = ""

    private var quest: String = ""

    private var difficulty: String = ""

    private var status: String = ""

    /**
     * Offset of the last page requested by loadNextPage. Every new filter, search or retry resets
     * it to 0.
     */
    private var offset: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // At this point status is set only if it was filled in before onCreate. In every other
        // case filterType keeps its default "ALL".
        if (this.status == "SOLVED"){
            this.filterType = "SOLVED"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tasks, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main, menu)
        menu.findItem(R.id.sort).isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupSwipeRefresh()
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        setupSearchView()
        logStatusScreen()
        if (isReady) {
            // Clearing isReady first means a later onResume skips this initial load unless isReady
            // is set true again.
            isReady = false
            presenter.loadTasks(this.filterType,
                platform,
                this.query,
                this.quest,
                this.difficulty,
                this.status,
                offset,
                pageSize)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.setView(null)
    }

    override fun onStop() {
        super.onStop()
        searchView?.removeQuerySubmitListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search -> searchView?.open()
            R.id.filter -> {
                showFilterDialog()
            }
        }
        return true
    }

    /**
     * Clears quest and difficulty but keeps the search query and status, then filters again from
     * the first page.
     */
    override fun onReset() {
        this.quest = ""
        this.difficulty = ""
        resetPaging()
        presenter.filterTasks(this.filterType, platform, this.query, this.quest, this.difficulty, status, offset, pageSize)
    }

    override fun onApply(quest: String, level: String, status: String) {
        this.quest = quest
        this.difficulty = level
        resetPaging()
        // The status parameter is not stored, so this request still uses the fragment's own
        // status.
        presenter.filterTasks(this.filterType, platform, this.query, this.quest, this.difficulty, this.status, offset, pageSize)
    }

    override fun onQuerySubmitted(query: String) {
        this.query = query
        resetPaging()
        // The search keeps the current quest and difficulty filters and starts again from the
        // first page.
        presenter.searchTasks(this.filterType, platform, this.query, this.quest, this.difficulty, status, offset, pageSize)
    }

    override fun getAnchorView(): View? {
        return (activity as? MainActivity)?.getBottomNavigationView()
    }

    override fun restoreViewState(savedInstanceState: Bundle?) {
        // A fresh start takes the status from the arguments set in newInstance. A recreated
        // fragment reads the keys written by getViewState, so the two must use the same names.
        if (savedInstanceState == null) {
            arguments?.getStringExt("extra.TASK_STATUS")?.let {
                this.status = it
            }
        } else {
            // Reattaches the listener first, so a dialog restored with the fragment reports back
            // to this instance.
            attachFilterListener()
            this.quest = savedInstanceState.getStringExt("extra.QUEST")
            this.difficulty = savedInstanceState.getStringExt("extra.QUEST_LEVEL")
            this.query = savedInstanceState.getStringExt("extra.QUERY")
            this.status = savedInstanceState.getStringExt("extra.TASK_STATUS")
        }
    }

    override fun getViewState(): Bundle {
        // Offset and filterType are not saved, so a recreated fragment pages again from 0.
        return Bundle().apply {
            putString("extra.QUEST", this@TasksFragment.quest)
            putString("extra.QUEST_LEVEL", this@TasksFragment.difficulty)
            putString("extra.QUERY", this@TasksFragment.query)
            putString("extra.TASK_STATUS", this@TasksFragment.status)
        }
    }

    /**
     * Also runs on pull-to-refresh. It resets both the scroll listener's page count and the
     * offset, then reloads one page from item 0.
     */
    override fun onRetry() {
        scrollListener.resetPage()
        resetPaging()
        presenter.refreshTasks(filterType, platform, query, quest, difficulty, status, offset, pageSize)
    }

    override fun hideErrors() {
        // Undoes the page step taken by the failed load and drops the progress row that
        // loadNextPage added.
        scrollListener.rollbackPage()
        adapter.removeProgress()
    }

    override fun showEmptyState() {
        // Marks the list as fully loaded, which stops further paging until a filter, search or
        // retry calls resetPaging.
        isLoadingStopped = true
        scrollListener.resetLoading()
        adapter.removeProgress()
        rvTasks.stopScroll()
    }

    override fun displayTasks(tasks: List<Task>) {
        // Replaces the adapter contents, whereas updateTasks appends one page after a paging
        // request.
        adapter.setTasks(tasks)
    }

    override fun updateTasks(tasks: List<Task>) {
        scrollListener.resetLoading()
        adapter.appendTasks(tasks)
        rvTasks.stopScroll()
    }

    override fun showEmptyView(isSearch: Boolean) {
        // Search results get only the title set. The description keeps whatever text it last held.
        if (isSearch) {
            emptyView.visible()
            emptyViewTitle.text = getString(R.string.empty_title_find)
        } else {
            // After paging has reached the end, the status-specific empty text is not shown. A
            // status not listed here makes the view visible but leaves its text unchanged.
            if (!isLoadingStopped) {
                emptyView.visible()
                when (status) {
                    "ASSIGNED" -> {
                        emptyViewTitle.text = getString(R.string.empty_new_tasks_title)
                        emptyViewDesc.text = getString(R.string.empty_new_tasks_desc)
                    }
                    "IN_PROGRESS" -> {
                        emptyViewTitle.text = getString(R.string.empty_progress_tasks_title)
                        emptyViewDesc.text = getString(R.string.empty_progress_tasks_desc)
                    }
                    "SOLVED" -> {
                        emptyViewTitle.text = getString(R.string.empty_solved_tasks_title)
                        emptyViewDesc.setText("")
                    }
                }
            }
        }
    }

    override fun hideEmptyView() {
        emptyView.gone()
    }
    
    /**
     * Reloads the loaded range only when isReady is false, which leaves the first load to
     * onResume.
     */
    fun loadMoreTasks() {
        if (!isReady) {
            refreshTaskItems()
        }
    }

    // Reloads everything loaded so far, starting from the first item
    private fun refreshTaskItems() {
        scrollListener.resetPage()
        // Reload everything fetched so far in one request from item 0. With offset 20 this asks
        // for 30 items; at offset 0 it asks for one page of 10.
        val limit = offset + pageSize
        presenter.refreshTasks(filterType, platform, query, quest, difficulty, status, 0, limit)
    }

    private fun loadNextPage(page: Int, offset: Int) {
        if (!isLoadingStopped) {
            // Posting defers the adapter change until the current scroll callback ends, because
            // RecyclerView rejects adapter updates made during one.
            rvTasks.post {
                adapter.addProgress()
                // The offset is stored so that refreshTaskItems can later reload everything up to
                // and including this page.
                this.offset = offset
                presenter.pagingTasks(this.filterType, platform, this.query, this.quest, this.difficulty, status, offset, pageSize)
            }
        }
    }

    // Re-binds a filter dialog that survived a configuration change
    private fun attachFilterListener() {
        // Uses the class-name tag that showFilterDialog uses when it shows the dialog.
        var filterFragment: FilterDialog? = childFragmentManager.findFragmentByTag(FilterDialog::class.java.name) as FilterDialog?
        filterFragment?.setListener(this)
    }

    private fun setupRecyclerView() {

        // The adapter field outlives the view, and setHasStableIds throws once an adapter has
        // observers. The guard therefore skips the call when IDs are already stable.
        if (!adapter.hasStableIds()) adapter.setHasStableIds(true)
        adapter.setListener { task ->
            logTaskOpened(task)
            context?.showTaskActivity(task)
        }
        rvTasks.layoutManager = LinearLayoutManager(rvTasks.context, RecyclerView.VERTICAL, false)
        rvTasks.adapter = adapter
        // The listener reports the next item offset and page. loadNextPage uses only the offset.
        scrollListener = rvTasks.addEndlessListener { offset, page ->
            loadNextPage(page, offset)
        }
        rvTasks.addFabExtendedListener { (activity as MainActivity).setOpenLectureExtended(it) }
    }

    private fun setupSwipeRefresh() {
        val swipeRefreshLayout = this.swipeRefreshLayout
        swipeRefreshLayout.setupSwipeRefreshLayout()
        // Pull-to-refresh uses the same reset-and-reload path as a retry.
        swipeRefreshLayout.setOnRefreshListener { onRetry() }
    }

    private fun showFilterDialog() {
        FilterDialog.newInstance(
                this.quest,
                this.difficulty,
                "",
                2
        ).run {
            setListener(this@TasksFragment)
            // The tag lets attachFilterListener find this dialog again after recreation.
            show(this@TasksFragment.childFragmentManager, FilterDialog::class.java.name)
        }
    }

    /**
     * The search view belongs to the activity and is shared. Old listeners are cleared before
     * adding this one, so repeated onResume calls do not stack callbacks. onStop removes the
     * listener again.
     */
    fun setupSearchView() {
        (activity as MainActivity?)?.let { mainActivity ->
            searchView = mainActivity.getSearchView()
            searchView?.let {
                it.clearQueryChangeListeners()
                it.clearQuerySubmitListeners()
                it.addQuerySubmitListener(this)

                // A stored query reopens the search bar with its text, for example after
                // recreation. An empty query hides the bar.
                if (this.query.isNotEmpty()) {
                    it.setQuery(this.query)
                    it.open()
                } else {
                    it.hideSearchLayout()
                }
            }
        }
    }

    private fun logStatusScreen() {
        // Each known status logs a list view under its own name. Any other status logs nothing.
        when(status){
            "ASSIGNED" -> eventTracker.logViewItemList("tasks_assigned")
            "IN_PROGRESS" -> eventTracker.logViewItemList("tasks_in_progress")
            "SOLVED" -> eventTracker.logViewItemList("tasks_solved")
        }
    }

    private fun logTaskOpened(task: Task) {
        // The task ID and title are logged under a name for the current status. Other statuses log
        // nothing.
        when(status){
            "ASSIGNED" -> eventTracker.logArticleView(task.id, task.title, "tasks_assigned")
            "IN_PROGRESS" -> eventTracker.logArticleView(task.id, task.title, "tasks_in_progress")
            "SOLVED" -> eventTracker.logArticleView(task.id, task.title, "tasks_solved")
        }
    }

    /**
     * Every new search, filter or retry calls this, so paging restarts at 0 and the end-of-list
     * stop is lifted.
     */
    private fun resetPaging() {
        this.offset = 0
        this.isLoadingStopped = false
    }

    companion object {
        fun newInstance(status: String): Fragment = TasksFragment().apply {
            arguments = Bundle().apply {
                // restoreViewState reads this key when the fragment starts without saved state.
                putString("extra.TASK_STATUS", status)
            }
        }
    }
}
