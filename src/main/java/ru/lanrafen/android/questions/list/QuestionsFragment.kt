/*
 * Shows a paged list of questions in a RecyclerView and keeps the filter state (search query, task
 * key, quest, level, status, sort order) that is passed to an injected presenter on every load.
 * User actions from the search view callbacks, the filter dialog, the sort and status popup menus
 * and the task chip's close icon update those fields and usually end in loadQuestions, which
 * resets paging to page 0 before asking the presenter to filter. The presenter answers through the
 * QuestionsView methods to show, append or clear items, and an endless scroll listener asks for
 * further pages through onPageLoaded. getViewState writes the filter fields into a Bundle and
 * restoreViewState reads them back, from saved state when there is one and otherwise from the
 * arguments built by newInstance.
 */
package ru.lanrafen.android.questions.list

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

import com.google.android.material.chip.Chip
import com.hitechrush.jaxarush.R

import kotlinx.android.synthetic.main.fragment_questions.*

import org.koin.android.ext.android.inject

import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.tasks.TaskTitle
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.styleChip
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.QuestionsAdapter
import ru.lanrafen.android.dialog.FilterDialog
import ru.lanrafen.android.ui.help.questions.filter.QuestionsFilterActivity
import ru.lanrafen.android.ui.help.questions.question.QuestionActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.popupmenu.PopupMenuWrapper
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.search.MaterialSearchView

class QuestionsFragment : BaseFragment(),
    QuestionsView,
    FilterDialog.FilterDialogListener,
    MaterialSearchView.QuerySubmitListener,
    MaterialSearchView.QueryChangeListener,
    MaterialSearchView.TaskTitleClickListener {
    /**
     * Page index sent with every presenter request; it starts at 0, resetPaging sets it back to 0
     * and onPageLoaded overwrites it with the page reported by the scroll listener.
     */
    private var page = 0
    private val pageSize = 10
    /**
     * While true, onPageLoaded requests no further pages and showNoQuestions(false) leaves the
     * empty view hidden; showEmptyState sets it and resetPaging clears it.
     */
    private var loadingMore = false
    /**
     * Holds one of the ORDER_ values; it starts with the same text as ORDER_RELEVANCE, so the sort
     * menu marks relevance until another order is picked.
     */
    private var order = "RELEVANCE"
    private var query = EMPTY
    private var quest = EMPTY
    private var level = EMPTY
    private var status = EMPTY
    /**
     * A val fixed at EMPTY, so every presenter call passes the same empty category.
     */
    private val category = EMPTY
    /**
     * When non-empty it limits results to one task; it is set from a TaskTitle in onViewCreated or
     * onTaskTitleClick and cleared by clearFilters.
     */
    private var taskKey = EMPTY

    private lateinit var scrollListener: EndlessScrollListener

    /**
     * Taken from the host in attachSearchView and left null for any host other than MainActivity,
     * so every search call here goes through a safe call.
     */
    private var searchView: MaterialSearchView? = null
    private var taskTitle: TaskTitle? = null
    /**
     * Created with the fragment rather than the view, so the same adapter and its items are reused
     * when the view is recreated.
     */
    private val adapter = QuestionsAdapter()
    /**
     * Injected lazily through Koin; its view is set on each resume and cleared in onDestroyView.
     */
    private val presenter: QuestionsPresenter by inject()

    /**
     * Controls whether the search menu item is visible and whether the task chip gets a close
     * icon.
     */
    private var filterEnabled = true
    /**
     * Passed to every presenter call and used to pick the analytics screen; only ALL and MINE are
     * tracked.
     */
    private var filter = EMPTY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
        setupRefresh()
        // Rebuilds the task chip for a task restored from arguments or saved state, joining key
        // and title with a dash: key "A1" and title "Setup" give "A1-Setup". taskKey is synced so
        // the chip and the filter agree.
        taskTitle?.let { task ->
            val title = "${task.key}-${task.title}"
            taskKey = task.key
            showTaskChip(title)
        }
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        // Clearing first drops any items already in the menu, so menu_main is not inflated on top
        // of them.
        menu.clear()
        inflater.inflate(R.menu.menu_main, menu)
        val search = menu.findItem(R.id.search)
        // With filtering disabled the search action is hidden.
        search.isVisible = filterEnabled
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun restoreViewState(savedInstanceState: Bundle?) {
        // On first creation only the task title, filter and filterEnabled come from the arguments;
        // the other filter fields keep their initial values.
        if (savedInstanceState == null) {
            val args = arguments
            args?.let {
                taskTitle = it.getParcelable(EXTRA_TASK_TITLE)
                filter = it.getStringExt(EXTRA_FILTER)
                filterEnabled = it.getBoolean(EXTRA_IS_FILTER_ENABLE)
            }
        } else {
            // The dialog listener is reattached before the fields are read, so a filter dialog
            // restored with the fragment can report back to it.
            restoreFilterListener()
            savedInstanceState.run {
                taskTitle = getParcelable(EXTRA_TASK_TITLE)
                filter = getStringExt(EXTRA_FILTER)
                filterEnabled = getBoolean(EXTRA_IS_FILTER_ENABLE)
                quest = getStringExt(EXTRA_QUEST)
                query = getStringExt(EXTRA_QUERY)
                level = getStringExt(EXTRA_QUEST_LEVEL)
                order = getStringExt(EXTRA_ORDER)
                status = getStringExt(EXTRA_STATUS)
                taskKey = getStringExt(EXTRA_TASK_KEY)
            }
        }
    }

    /**
     * Writes exactly the keys that the saved-state branch of restoreViewState reads, so each
     * filter field survives recreation.
     */
    override fun getViewState(): Bundle =
        Bundle().apply {
            putParcelable(EXTRA_TASK_TITLE, taskTitle)
            putString(EXTRA_QUEST, quest)
            putString(EXTRA_QUERY, query)
            putString(EXTRA_QUEST_LEVEL, level)
            putString(EXTRA_ORDER, order)
            putString(EXTRA_STATUS, status)
            putString(EXTRA_TASK_KEY, taskKey)
            putString(EXTRA_FILTER, filter)
            putBoolean(EXTRA_IS_FILTER_ENABLE, filterEnabled)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_questions, container, false)

    /**
     * The view handed back depends on the host: the bottom navigation view in MainActivity, the
     * root view in QuestionsFilterActivity, otherwise null.
     */
    override fun getAnchorView(): View? =
        when (val host = activity) {
            is MainActivity -> host.getBottomNavigationView()
            is QuestionsFilterActivity -> host.getRootView()
            else -> null
        }

    override fun showTaskTitles(taskTitles: List<TaskTitle>) {
        searchView?.setTaskTitles(taskTitles)
    }

    override fun showQuestions(questions: List<Question>) {
        adapter.setQuestions(questions)
    }

    /**
     * Setting loadingMore stops onPageLoaded from requesting more pages and keeps the "no
     * questions" empty view hidden until resetPaging clears the flag.
     */
    override fun showEmptyState() {
        loadingMore = true
        scrollListener.resetLoading()
        adapter.clearQuestions()
        recyclerView.stopScroll()
    }

    override fun appendQuestions(questions: List<Question>) {
        scrollListener.resetLoading()
        // When the adapter returns false, the progress row and all items are removed and the list
        // is reloaded from page 0 with the current filters through getQuestions.
        if (!adapter.appendQuestions(questions)) {
            adapter.removeProgress()
            adapter.clearQuestions()
            resetPaging()
            presenter.getQuestions(
                filter,
                query,
                taskKey,
                quest,
                level,
                category,
                status,
                order,
                page,
                pageSize
            )
        }
        recyclerView.stopScroll()
    }

    override fun hideErrors() {
        // Moves the scroll listener's page counter back so the same page can be requested again,
        // then empties the list.
        scrollListener.rollbackPage()
        adapter.clearQuestions()
    }

    override fun showContent() {
        emptyView.gone()
    }

    /**
     * Search opens the attached search view, filter picks between the dialog and the status menu,
     * and sort shows the order menu.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search -> searchView?.open()
            R.id.filter -> onFilterClick()
            R.id.sort -> showSortMenu()
        }

        // Returns true for every item, including ids not handled above, so the event is always
        // reported as consumed.
        return true
    }

    /**
     * Also used as the swipe-to-refresh handler; both the listener's page and this fragment's
     * paging are reset before refreshing from page 0.
     */
    override fun onRetry() {
        scrollListener.resetPage()
        resetPaging()
        presenter.refreshQuestions(
            filter,
            query,
            taskKey,
            quest,
            level,
            category,
            status,
            order,
            page,
            pageSize
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.setView(null)
    }

    override fun onResume() {
        super.onResume()
        // The view is attached on every resume but detached only in onDestroyView.
        presenter.setView(this)
        attachSearchView()
        trackFilterScreen()

        // isReady is cleared before the request, so this initial load runs once per time the flag
        // is set.
        if (isReady) {
            isReady = false
            presenter.getQuestions(
                filter,
                query,
                taskKey,
                quest,
                level,
                category,
                status,
                order,
                page,
                pageSize
            )
        }
    }

    override fun onStop() {
        super.onStop()
        // The query listeners are removed here and added again by attachSearchView on the next
        // resume; the task title click listener stays registered.
        searchView?.removeQueryChangeListener(this)
        searchView?.removeQuerySubmitListener(this)
    }

    /**
     * Clears only the three dialog fields; query, task and order are kept for the reload.
     */
    override fun onReset() {
        quest = EMPTY
        level = EMPTY
        status = EMPTY
        loadQuestions()
    }

    override fun onApply(
        quest: String,
        level: String,
        status: String
    ) {
        this.quest = quest
        this.level = level
        this.status = status
        loadQuestions()
    }

    fun onQuestionChanged(question: Question) {
        // With POPULAR or OLD order the whole list is reloaded; with any other order the item is
        // updated in place, and only when it still passes matchesFilters.
        if (order == ORDER_POPULAR || order == ORDER_OLD) {
            loadQuestions()
        } else if (matchesFilters(question)) {
            recyclerView?.run {
                // updateQuestion returns the position that the list scrolls to.
                scrollToPosition(this@QuestionsFragment.adapter.updateQuestion(question))
                showContent()
            }
        }
    }

    override fun onQuerySubmitted(query: String) {
        this.query = query
        // Submitting an empty query also removes the task chip and task key through clearFilters
        // before reloading.
        if (query.isEmpty()) {
            clearFilters()
        } else {
            loadQuestions()
        }
    }

    override fun onQueryChanged(newQuery: String) {
        query = newQuery
        // Each change stores the query and asks for up to pageSize (10) matching task titles; the
        // question list itself is reloaded only on submit.
        presenter.searchTaskTitles(newQuery, pageSize)
    }

    /**
     * Choosing a task clears quest, query and level but keeps status and order; the chip text
     * comes from getFormattedTaskDescription, not the key-title form used in onViewCreated.
     */
    override fun onTaskTitleClick(taskTitle: TaskTitle) {
        this.taskTitle = taskTitle
        quest = EMPTY
        query = EMPTY
        level = EMPTY
        taskKey = taskTitle.key
        showTaskChip(taskTitle.getFormattedTaskDescription())
        loadQuestions()
    }

    fun addQuestion(question: Question) {
        recyclerView?.run {
            // prependQuestion returns the position to scroll to; if the adapter is still empty
            // afterwards the "no questions" empty view is shown.
            scrollToPosition(this@QuestionsFragment.adapter.prependQuestion(question))
            when {
                this@QuestionsFragment.adapter.isEmpty() -> showNoQuestions(false)
                else -> showContent()
            }
        }
    }

    override fun showNoQuestions(showNoFound: Boolean) {
        // A true argument always shows the "not found" text; false shows the "no questions" text
        // only while loadingMore is false.
        when {
            showNoFound -> {
                emptyView.visible()
                emptyViewTitle.text = getString(R.string.empty_title_find)
            }

            else -> if (!loadingMore) {
                emptyView.visible()
                emptyViewTitle.text = getString(R.string.empty_title_questions)
            }
        }
    }

    fun getTaskTitle(): TaskTitle? = taskTitle

    private fun trackFilterScreen() {
        eventTracker.logQuestionAnswer()
        // The help event always runs, but filter values other than ALL and MINE track no screen.
        when (filter) {
            ALL -> eventTracker.logViewItemList(QE_ALL_QUESTIONS)
            MINE -> eventTracker.logViewItemList(QE_MY_QUESTIONS)
        }
    }

    /**
     * Question clicks are logged with id, title and screen name only for the ALL and MINE filters;
     * other filter values log nothing.
     */
    private fun trackQuestionClick(question: Question) {
        when (filter) {
            ALL -> eventTracker.logArticleView(
                question.id,
                question.title,
                QE_ALL_QUESTIONS
            )
            MINE -> eventTracker.logArticleView(
                question.id,
                question.title,
                QE_MY_QUESTIONS
            )
        }
    }

    private fun onPageLoaded(
        totalItemsCount: Int,
        page: Int
    ) {
        // The adapter change is posted because RecyclerView rejects adapter changes made from
        // inside a scroll callback. Example: the listener reports page 2, so page becomes 2 and
        // pagingQuestions is asked for page 2 with pageSize 10.
        if (!loadingMore) {
            recyclerView.post {
                adapter.addProgress()
                this.page = page
                presenter.pagingQuestions(
                    filter,
                    query,
                    taskKey,
                    quest,
                    level,
                    category,
                    status,
                    order,
                    page,
                    pageSize
                )
            }
        }
    }

    /**
     * Any existing chip is removed first, so at most one task chip is shown.
     */
    private fun showTaskChip(title: String) {
        val chip = Chip(context).apply {
            text = title
            styleChip()
        }
        chipGroup.run {
            removeAllViews()
            addView(chip)
        }
        chipGroup.visible()

        // Closing the chip removes it and reloads without the task; when filtering is disabled the
        // chip cannot be closed.
        if (filterEnabled) {
            chip.setOnCloseIconClickListener {
                chipGroup.removeView(chip)
                clearFilters()
            }
        } else {
            chip.isCloseIconVisible = false
        }
    }

    /**
     * Drops only the task selection; query, quest, level, status and order stay as they are for
     * the reload.
     */
    private fun clearFilters() {
        clearChips()
        taskKey = EMPTY
        taskTitle = null
        loadQuestions()
    }

    /**
     * Every filter, sort and search change ends here, so each such change restarts the list at
     * page 0.
     */
    private fun loadQuestions() {
        resetPaging()
        presenter.filterQuestions(
            filter,
            query,
            taskKey,
            quest,
            level,
            category,
            status,
            order,
            page,
            pageSize
        )
    }

    /**
     * Checks a changed question against the current filters locally; an empty field places no
     * restriction. The query match is case-sensitive, and a question with no taskInfo fails any
     * non-empty task, quest or level filter.
     */
    private fun matchesFilters(question: Question): Boolean {
        if (taskKey.isNotEmpty() && question.taskInfo?.key != taskKey) {
            return false
        }

        if (query.isNotEmpty() &&
            !(
                question.title.contains(query) ||
                    question.content.contains(query) ||
                            question.description.contains(query)
                )
        ) {
            return false
        }

        if (quest.isNotEmpty() && question.taskInfo?.questKey != quest) {
            return false
        }

        // Level is compared as text: a level that prints as "2" passes a filter of "2".
        if (level.isNotEmpty() && question.taskInfo?.level.toString() != level) {
            return false
        }

        return !(status.isNotEmpty() && question.status != status)
    }

    private fun clearChips() {
        chipGroup.run {
            removeAllViews()
        }
        chipGroup.gone()
    }

    /**
     * Clearing loadingMore lets paging resume after showEmptyState had stopped it.
     */
    private fun resetPaging() {
        page = 0
        loadingMore = false
        scrollListener.resetPage()
    }

    // A filter dialog restored by the fragment manager needs its callback again
    private fun restoreFilterListener() {
        val dialog =
            childFragmentManager.findFragmentByTag(
                FilterDialog::class.java.name
            )

        // The tag looked up is the same one showFilterDialog uses, so a fragment found under it is
        // the filter dialog.
        if (dialog != null) {
            (dialog as FilterDialog).setListener(this)
        }
    }

    private fun onFilterClick() {
        when {
            // With no task selected the full filter dialog opens; with a task selected only the
            // status popup is offered.
            taskTitle == null -> showFilterDialog()
            else -> showStatusMenu()
        }
    }

    private fun showFilterDialog() {
        // The dialog is pre-filled with the current quest, level and status, and is shown under
        // its class-name tag so restoreFilterListener can find it after recreation.
        val dialog = FilterDialog.newInstance(
            quest,
            level,
            status,
            3
        )
        dialog.setListener(this)
        dialog.show(childFragmentManager, FilterDialog::class.java.name)
    }

    private fun setupRecycler() {
        // The adapter outlives the view, so stable ids are switched on only when they are still
        // off instead of on every view creation.
        if (!adapter.hasStableIds()) adapter.setHasStableIds(true)
        // A click is tracked first, then the question is opened in QuestionActivity; nothing opens
        // when the fragment has no context.
        adapter.setClickListener { question ->
            trackQuestionClick(question)
            context?.let { context ->
                Intent(context, QuestionActivity::class.java).apply {
                    putExtra(EXTRA_QUESTION, question)
                    context.startActivity(this)
                }
            }
        }

        recyclerView.let { list ->
            with(list) {
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                adapter = this@QuestionsFragment.adapter
            }
            // scrollListener is assigned only here. showEmptyState, appendQuestions, hideErrors,
            // resetPaging and onRetry use it, so they must not run before onViewCreated.
            scrollListener =
                list.addEndlessListener { totalItemsCount, page ->
                    onPageLoaded(totalItemsCount, page)
                }
        }
    }

    /**
     * Pull-to-refresh runs the same reset-and-refresh path as onRetry.
     */
    private fun setupRefresh() {
        swipeRefreshLayout.run {
            setupSwipeRefreshLayout()
            setOnRefreshListener { onRetry() }
        }
    }

    private fun showSortMenu() {
        // The menu is anchored to the sort action view in the activity; if that view is not found,
        // no menu is shown.
        activity?.findViewById<View>(R.id.sort)?.let {
            it.context.run {
                PopupMenuWrapper(this, it).apply {
                    with(getMenu()) {
                        // Item ids 1 to 4 stand for relevance, popular, new and old; the item
                        // matching the current order gets the check icon.
                        when (order) {
                            ORDER_RELEVANCE -> add(
                                0,
                                1,
                                0,
                                getString(R.string.questions_order_relevance)
                            ).setIcon(R.drawable.ic_check)
                            else -> add(
                                0,
                                1,
                                0,
                                getString(R.string.questions_order_relevance)
                            )
                        }
                        when (order) {
                            ORDER_POPULAR -> add(
                                0,
                                2,
                                0,
                                getString(R.string.questions_order_popular)
                            ).setIcon(R.drawable.ic_check)
                            else -> add(
                                0,
                                2,
                                0,
                                getString(R.string.questions_order_popular)
                            )
                        }
                        when (order) {
                            ORDER_NEW -> add(
                                0,
                                3,
                                0,
                                getString(R.string.questions_order_new)
                            ).setIcon(R.drawable.ic_check)
                            else -> add(
                                0,
                                3,
                                0,
                                getString(R.string.questions_order_new)
                            )
                        }
                        when (order) {
                            ORDER_OLD -> add(
                                0,
                                4,
                                0,
                                getString(R.string.questions_order_old)
                            ).setIcon(R.drawable.ic_check)
                            else -> add(
                                0,
                                4,
                                0,
                                getString(R.string.questions_order_old)
                            )
                        }
                    }
                    show()
                    // The chosen id sets the order and the list reloads; an id outside 1 to 4
                    // leaves the order unchanged but still reloads.
                    setMenuListener {
                        when (it.itemId) {
                            1 -> order = ORDER_RELEVANCE
                            2 -> order = ORDER_POPULAR
                            3 -> order = ORDER_NEW
                            4 -> order = ORDER_OLD
                        }
                        loadQuestions()
                    }
                }
            }
        }
    }

    private fun showStatusMenu() {
        // Shown instead of the filter dialog when a task is selected and anchored to the filter
        // action view; ids 1 to 5 map to the five statuses and the current status gets the check
        // icon.
        activity?.findViewById<View>(R.id.filter)?.let {
            it.context.run {
                PopupMenuWrapper(this, it).apply {
                    with(getMenu()) {
                        when (status) {
                            STATUS_NEW ->
                                add(
                                    0,
                                    1,
                                    0,
                                    getString(R.string.question_status_new)
                                ).setIcon(R.drawable.ic_check)

                            else ->
                                add(
                                    0,
                                    1,
                                    0,
                                    getString(R.string.question_status_new)
                                )
                        }
                        when (status) {
                            STATUS_ACTIVE ->
                                add(
                                    0,
                                    2,
                                    0,
                                    getString(R.string.question_status_active)
                                ).setIcon(R.drawable.ic_check)

                            else ->
                                add(
                                    0,
                                    2,
                                    0,
                                    getString(R.string.question_status_active)
                                )
                        }
                        when (status) {
                            STATUS_SOLVED ->
                                add(
                                    0,
                                    3,
                                    0,
                                    getString(R.string.question_status_solved)
                                ).setIcon(R.drawable.ic_check)

                            else ->
                                add(
                                    0,
                                    3,
                                    0,
                                    getString(R.string.question_status_solved)
                                )
                        }
                        when (status) {
                            STATUS_ARCHIVE ->
                                add(
                                    0,
                                    4,
                                    0,
                                    getString(R.string.question_status_archive)
                                ).setIcon(R.drawable.ic_check)

                            else ->
                                add(
                                    0,
                                    4,
                                    0,
                                    getString(R.string.question_status_archive)
                                )
                        }
                        when (status) {
                            STATUS_DUBLICATE ->
                                add(
                                    0,
                                    5,
                                    0,
                                    getString(R.string.question_status_dublicate)
                                ).setIcon(R.drawable.ic_check)

                            else ->
                                add(
                                    0,
                                    5,
                                    0,
                                    getString(R.string.question_status_dublicate)
                                )
                        }
                    }
                    show()
                    // As with sorting, an unknown id keeps the status but still triggers a reload.
                    setMenuListener {
                        when (it.itemId) {
                            1 -> status = STATUS_NEW
                            2 -> status = STATUS_ACTIVE
                            3 -> status = STATUS_SOLVED
                            4 -> status = STATUS_ARCHIVE
                            5 -> status = STATUS_DUBLICATE
                        }
                        loadQuestions()
                    }
                }
            }
        }
    }

    /**
     * Existing listeners are cleared before adding this fragment, so repeated resumes do not
     * register it twice. With a task key set the search view is opened; otherwise its search
     * layout is hidden.
     */
    fun attachSearchView() {
        activity?.let {
            searchView =
                when (it) {
                    is MainActivity -> it.getSearchView()
                    else -> null
                }
            searchView?.run {
                clearQuerySubmitListeners()
                clearQueryChangeListeners()
                addQueryChangeListener(this@QuestionsFragment)
                addQuerySubmitListener(this@QuestionsFragment)
                setOnTaskTitleClickListener(this@QuestionsFragment)
                when {
                    taskKey.isNotEmpty() -> open()
                    else -> hideSearchLayout()
                }
            }
        }
    }

    companion object {
        /**
         * An empty string means "no value" for every filter field and for the query.
         */
        private const val EMPTY = ""

        private const val ALL = "ALL"
        /**
         * The filter value for the user's own questions is "MY", which differs from the constant's
         * name.
         */
        private const val MINE = "MY"

        private const val QE_ALL_QUESTIONS = "questions_all"
        private const val QE_MY_QUESTIONS = "questions_my"

        private const val ORDER_RELEVANCE = "RELEVANCE"
        private const val ORDER_POPULAR = "POPULAR"
        private const val ORDER_NEW = "NEW"
        private const val ORDER_OLD = "OLD"

        /**
         * STATUS_NEW and ORDER_NEW share the text "NEW" but are stored in different fields, status
         * and order.
         */
        private const val STATUS_NEW = "NEW"
        private const val STATUS_ACTIVE = "ACTIVE"
        private const val STATUS_SOLVED = "SOLVED"
        private const val STATUS_ARCHIVE = "ARCHIVE"
        private const val STATUS_DUBLICATE = "DUBLICATE"

        /**
         * Key for the question passed to QuestionActivity; the other keys are used for arguments
         * and saved state.
         */
        private const val EXTRA_QUESTION = "extra.QUESTION"
        private const val EXTRA_QUEST = "extra.QUEST"
        private const val EXTRA_QUERY = "extra.QUERY"
        private const val EXTRA_QUEST_LEVEL = "extra.QUEST_LEVEL"
        private const val EXTRA_ORDER = "extra.QUESTION_ORDER"
        private const val EXTRA_STATUS = "extra.QUESTION_STATUS"
        private const val EXTRA_FILTER = "extra.FILTER"
        private const val EXTRA_IS_FILTER_ENABLE = "extra.IS_FILTER_ENABLE"
        private const val EXTRA_TASK_KEY = "extra.TASK_KEY"
        private const val EXTRA_TASK_TITLE = "extra.TASK_TITLE"

        /**
         * Only the task title, filter and filterEnabled are passed. restoreViewState reads them back
         * when there is no saved state.
         */
        fun newInstance(
            taskTitle: TaskTitle?,
            filter: String,
            filterEnabled: Boolean
        ): Fragment = QuestionsFragment().apply {
            arguments = Bundle().apply {
                putParcelable(EXTRA_TASK_TITLE, taskTitle)
                putString(EXTRA_FILTER, filter)
                putBoolean(EXTRA_IS_FILTER_ENABLE, filterEnabled)
            }
        }
    }
}
