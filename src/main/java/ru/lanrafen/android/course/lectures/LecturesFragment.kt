/*
 * Shows a paged, filterable and searchable list of lectures and passes user actions to an injected
 * LecturesPresenter, which answers through the LecturesView methods. Each presenter request
 * carries the current query, quest, questLevel, page and pageSize. Swipe refresh, search
 * submission and filter apply or reset first return paging to page 0 and clear endReached, while
 * the endless scroll listener moves forward through scheduleLoad. A local broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, updates single lectures in the adapter.
 * Only the three filter strings survive recreation, through getViewState and restoreViewState.
 */
package ru.lanrafen.android.course.lectures

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hitechrush.jaxarush.R
import org.koin.android.ext.android.inject
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.unregisterLocalReceiver
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions2.addDivider
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.addFabExtendedListener
import ru.lanrafen.android.extensions2.disableAnimationOnAdapter
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.LectureAdapter
import ru.lanrafen.android.course.tabs.CourseTabsFragment
import ru.lanrafen.android.dialog.ActionDialog
import ru.lanrafen.android.dialog.FilterDialog
import ru.lanrafen.android.ui.course.lectures.lecture.LectureActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.search.MaterialSearchView

/**
 * Fragment represents lectures screen.

 * UI
 * */
class LecturesFragment : BaseFragment(), LecturesView, FilterDialog.FilterDialogListener, MaterialSearchView.QuerySubmitListener {

    companion object {

        /**
         * Takes no arguments, so query and filters start empty and are filled only by
         * restoreViewState.
         */
        fun newInstance(): Fragment = LecturesFragment()
    }

    /**
     * REQUEST CODE:
     *
     * - LECTURE_REQUEST_CODE - request code for lecture result code.
     * */
    private val LECTURE_REQUEST_CODE by lazy { 60 }

    //--------------------
    //---- Receivers
    //--------------------

    private lateinit var lectureReceiver: BroadcastReceiver

    //--------------------
    //---- Scroll
    //--------------------

    private lateinit var scrollListener: EndlessScrollListener

    /**
     * Adapter for connect adapter to recycler view.
     * */
    private val adapter = LectureAdapter()

    /**
     * Search view from main screen.
     * */
    private var searchView: MaterialSearchView? = null

    //--------------------
    //---- Paging
    //--------------------

    private var page = 0

    //--------------------
    //---- Flags
    //--------------------

    private var endReached = false

    //--------------------
    //---- Constants
    //--------------------

    /**
     * Page size.
     * */
    private val pageSize = 10

    //--------------------
    //---- Query and quest level
    //--------------------

    private var query: String = ""

    /**
     * Filter values taken from FilterDialog through onApply; onReset sets both back to empty, and
     * both are saved in getViewState.
     */
    private var quest: String = ""

    private var questLevel: String = ""

    /**
     * Registering the receiver here pairs it with the unregister in onDestroy, so lecture updates
     * reach the adapter for the whole fragment lifetime, even while the view is destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, the fragment receives no onCreateOptionsMenu or onOptionsItemSelected
        // calls.
        setHasOptionsMenu(true)
        registerLectureReceiver()
    }

    //--------------------
    //---- Receivers
    //--------------------

    private fun registerLectureReceiver() {
        // The filter lets only this action reach the receiver, and onReceive checks the same
        // action string again.
        val intentFilter = IntentFilter().apply {
            addAction("action.LECTURE_CHANGED")
        }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                when (intent?.action) {
                    "action.LECTURE_CHANGED" -> {
                        // A broadcast without a Lecture parcelable under "extra.LECTURE" is
                        // ignored; otherwise the lecture goes to adapter.updateLecture.
                        val lecture = intent?.getParcelableExtra<Lecture>("extra.LECTURE")
                        if (lecture != null) {
                            adapter.updateLecture(lecture)
                        }
                    }
                }
            }
        }

        // LocalBroadcastManager delivers only broadcasts sent through it inside this app process.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, intentFilter)

        // Kept so onDestroy can unregister this same instance; being lateinit, it must be assigned
        // before onDestroy runs.
        lectureReceiver = receiver
    }

    //--------------------
    //---- MVP
    //--------------------

    private val presenter by inject<LecturesPresenter>()

    //--------------------
    //---- Views
    //--------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lectures, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecycler()
        setupRefresh()
    }

    private fun setupRecycler() {
        // The adapter is a field that outlives the view, so this can run again after the view is
        // recreated; RecyclerView.Adapter.setHasStableIds throws once observers are registered,
        // and the check skips the call when stable ids are already on.
        if (!adapter.hasStableIds()) adapter.setHasStableIds(true)
        // A click only logs the view and asks the presenter whether the lecture may be opened; the
        // fragment never opens a lecture directly from the click.
        adapter.setClickListener { lecture ->
            persistLectureSelection(lecture)

            presenter.checkPossibilityOpenLecture(lecture)
        }

        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            // Inside apply, a bare adapter would mean RecyclerView.adapter, so the fragment's
            // field has to be named explicitly.
            adapter = this@LecturesFragment.adapter
            addDivider()

            // scrollListener is assigned only here. onRetry, hideErrors, appendLectures
            // and onEndOfList all use it, so they need setupRecycler to have run first.
            scrollListener = addEndlessListener { _, page ->
                scheduleLoad(page)
            }

            disableAnimationOnAdapter { this@LecturesFragment.adapter.disableAnimation() }

            // The hard cast means this fragment must be hosted by MainActivity; each state from
            // the listener is passed to setOpenLectureExtended.
            addFabExtendedListener { state ->
                (activity as MainActivity).setOpenLectureExtended(state)
            }
        }
    }

    private fun setupRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).apply {
            setupSwipeRefreshLayout()

            // Pull-to-refresh goes through the same path as a retry.
            setOnRefreshListener {
                onRetry()
            }
        }
    }

    /**
     * resetPaging sets page to 0 and clears endReached before the call, so refreshLectures always
     * receives page 0 along with the current query and filters.
     */
    override fun onRetry() {
        scrollListener.resetPage()

        resetPaging()

        presenter.refreshLectures(query, quest, questLevel, page, pageSize)
    }

    //--------------------
    //---- Filter features
    //--------------------

    private fun showFilterDialog() {
        // Current quest and questLevel are handed to the dialog, and the chosen values come back
        // through onApply.
        val filterDialog = FilterDialog.newInstance(quest, questLevel, "", 2)

        filterDialog.setListener(this)

        // The class-name tag is the one attachFilterFragment looks up after recreation.
        filterDialog.show(childFragmentManager, FilterDialog::class.java.name)
    }

    private fun attachFilterFragment() {
        // A dialog restored by the fragment manager is a new instance that does not yet have this
        // fragment as its listener, so it is found by tag and wired again; the result is null when
        // no dialog is showing.
        val filterDialog = childFragmentManager.findFragmentByTag(FilterDialog::class.java.name) as FilterDialog?

        filterDialog?.setListener(this)
    }

    private fun persistLectureSelection(lecture: Lecture) {
        // Sends an article-view event with the lecture's id, its title and the "lectures" source.
        eventTracker.logArticleView(lecture.id, lecture.title, "lectures")
    }

    private fun clearLectureSelection() {
        // Runs on every onResume and only logs a "lectures" item-list event; no fragment state
        // changes.
        eventTracker.logViewItemList("lectures")
    }

    /**
     * Remembers the requested page and posts its loading to the recycler view
     * unless the end of the list is reached.
     *
     * @param page target page.
     * */
    private fun scheduleLoad(page: Int) {
        // The page is stored even when endReached blocks loading, and the posted block reads
        // this.page when it runs rather than the argument. For example, if the listener reports
        // page 3, page becomes 3, a progress row is added and page 3 is requested with pageSize
        // 10. Posting moves the adapter change out of the scroll callback, where RecyclerView does
        // not allow adapter updates.
        this.page = page

        if (!endReached) {
            requireView().findViewById<RecyclerView>(ViewIds.recyclerView).post {
                adapter.addProgress()

                presenter.pagingLectures(query, quest, questLevel, this.page, pageSize)
            }
        }
    }

    /**
     * Replaces the adapter's list, while appendLectures adds to it.
     */
    override fun showLectures(lectures: List<Lecture>) {
        adapter.setLectures(lectures)
    }

    /**
     * onAction is set after show(); the callback sends "action.OPEN_NEW_TASKS" as a local
     * broadcast and does nothing once the fragment has no context.
     */
    override fun showNewTasks() {
        val actionDialog = ActionDialog.newInstance()

        actionDialog.show(childFragmentManager, ActionDialog::class.java.name)

        actionDialog.onAction = {
            context?.apply {
                Intent().apply {
                    action = "action.OPEN_NEW_TASKS"
                }.also { LocalBroadcastManager.getInstance(this).sendBroadcast(it) }
            }
        }
    }

    /**
     * Rewires a dialog restored after recreation and must send the same broadcast as the callback
     * in showNewTasks.
     */
    private fun attachNewTasksCallback() {
        val actionDialog = childFragmentManager.findFragmentByTag(ActionDialog::class.java.name) as ActionDialog?

        actionDialog?.onAction = {
            context?.apply {
                Intent().apply {
                    action = "action.OPEN_NEW_TASKS"
                }.also { LocalBroadcastManager.getInstance(this).sendBroadcast(it) }
            }
        }
    }

    /**
     * The safe cast yields null outside MainActivity, and showOpenError then shows no snackbar.
     */
    override fun getAnchorView(): View? = (activity as? MainActivity)?.getBottomNavigationView()

    override fun openLecture(lecture: Lecture) {
        val intent = Intent(requireContext(), LectureActivity::class.java).apply {
            putExtra("extra.LECTURE", lecture)
        }

        // onActivityResult recognises the result by LECTURE_REQUEST_CODE.
        startActivityForResult(intent, LECTURE_REQUEST_CODE)
    }

    /**
     * Undoes the scroll listener's page step through rollbackPage and removes the progress row
     * that scheduleLoad added.
     */
    override fun hideErrors() {
        scrollListener.rollbackPage()

        adapter.removeProgress()
    }

    //--------------------
    //---- Restore and save state
    //--------------------

    override fun restoreViewState(savedInstanceState: Bundle?) {
        // Runs only with saved state. page and endReached are not saved, so a recreated fragment
        // pages from the field defaults (0 and false).
        savedInstanceState?.let { saved ->
            attachFilterFragment()
            attachNewTasksCallback()

            // Keys must match those written in getViewState.
            quest = saved.getStringExt("extra.QUEST")
            questLevel = saved.getStringExt("extra.QUEST_LEVEL")
            query = saved.getStringExt("extra.QUERY")
        }
    }

    /**
     * Saves only the query and filter strings and no paging position.
     */
    override fun getViewState(): Bundle {
        return Bundle().apply {
            putString("extra.QUEST", quest)
            putString("extra.QUEST_LEVEL", questLevel)
            putString("extra.QUERY", query)
        }
    }

    //--------------------
    //---- Append data
    //--------------------

    override fun onResume() {
        super.onResume()

        // The view is set on every resume. presenter.onDestroy in onDestroy ends it.
        presenter.setView(this)

        attachSearch()
        clearLectureSelection()

        // isReady comes from BaseFragment; clearing it before the call makes the initial
        // getLectures run once until the flag is set again.
        if (isReady) {
            isReady = false

            presenter.getLectures(query, quest, questLevel, page, pageSize)
        }
    }

    override fun appendLectures(lectures: List<Lecture>) {
        // The listener's loading state is cleared before the new items are added, and stopScroll
        // then halts any fling still running.
        scrollListener.resetLoading()

        adapter.addLectures(lectures)

        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).stopScroll()
    }

    override fun showOpenError() {
        // No anchor, no snackbar.
        getAnchorView()
            ?.showErrorSnackbar(getString(R.string.error_open_lecture))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main, menu)

        // menu_main is shared, and the sort item is hidden on this screen.
        menu.findItem(R.id.sort).apply {
            isVisible = false
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    //--------------------
    //---- Paging
    //--------------------

    private fun resetPaging() {
        // Also reached from onRetry, onReset, onQuerySubmitted and onApply, so all of them restart
        // at page 0 with endReached cleared.
        page = 0
        scrollListener.resetPage()

        endReached = false
    }

    override fun hideEmptyView() {
        requireView().findViewById<LinearLayout>(ViewIds.emptyView)
            .gone()
    }

    /**
     * Only an OK result from LectureActivity with "extra.IS_BACK_TO_QUESTS" set to true switches
     * the parent to the quests tab, and only when the parent is a CourseTabsFragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                LECTURE_REQUEST_CODE -> {
                    data?.let { intent ->
                        val isBackToQuests = intent.getBooleanExtra("extra.IS_BACK_TO_QUESTS", false)
                        if (isBackToQuests) {
                            (parentFragment as? CourseTabsFragment)?.selectQuests()
                        }
                    }
                }
            }
        }
    }

    /**
     * endReached blocks further scheduleLoad requests and hides the non-search empty state until
     * resetPaging clears it.
     */
    override fun onEndOfList() {
        endReached = true

        scrollListener.resetLoading()

        adapter.removeProgress()

        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).stopScroll()
    }

    /**
     * Public because CourseTabsFragment.refreshCurrentFragment calls it as well as onResume. All
     * submit and change listeners on the activity's shared search view are cleared before this
     * fragment adds itself, so no other listener stays attached; the hard cast requires
     * MainActivity.
     */
    fun attachSearch() {
        activity?.let { activity ->
            searchView = (activity as MainActivity).getSearchView()

            searchView?.apply {
                clearQuerySubmitListeners()

                clearQueryChangeListeners()

                addQuerySubmitListener(this@LecturesFragment)

                // If query is active, show search view.
                if (this@LecturesFragment.query.isNotEmpty()) {
                    setQuery(this@LecturesFragment.query)

                    open()
                } else {
                    hideSearchLayout()
                }
            }
        }
    }

    /**
     * Keeps the search query and clears only the filters, then reloads from page 0.
     */
    override fun onReset() {
        quest = ""
        questLevel = ""

        resetPaging()

        presenter.filterLectures(query, quest, questLevel, page, pageSize)
    }

    /**
     * The submitted text replaces the query, which is also saved in getViewState, and the search
     * restarts at page 0 with the current filters.
     */
    override fun onQuerySubmitted(text: String) {
        this.query = text

        resetPaging()

        presenter.searchLectures(this.query, quest, questLevel, page, pageSize)
    }

    /**
     * The parameters shadow the fields, so this. marks the fields, and the presenter receives the
     * new values.
     */
    override fun onApply(quest: String, level: String, status: String) {
        this.quest = quest

        this.questLevel = level

        this.resetPaging()

        presenter.filterLectures(this.query, quest, level, this.page, pageSize)
    }

    /**
     * A search always shows the empty view with the search title. Otherwise the view is shown only
     * while endReached is false, so an empty result after the list has ended leaves it hidden.
     */
    override fun showEmptyState(isSearch: Boolean) {
        if (isSearch) {
            requireView().findViewById<LinearLayout>(ViewIds.emptyView).visible()

            requireView().findViewById<TextView>(ViewIds.emptyViewTitle).apply {
                text = getString(R.string.empty_title_find)
            }
        } else {
            if (!endReached) {
                requireView().findViewById<LinearLayout>(ViewIds.emptyView).visible()

                requireView().findViewById<TextView>(ViewIds.emptyViewTitle).apply {
                    text = getString(R.string.empty_title_lectures)
                }
            }
        }
    }

    /**
     * Returns true for every item id, filter and search included.
     */
    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        when(item.itemId) {
            R.id.filter -> showFilterDialog()

            R.id.search -> searchView?.open()
        }

        return true
    }

    /**
     * The listener removed here is added back by attachSearch in the next onResume.
     */
    override fun onStop() {
        super.onStop()

        searchView?.removeQuerySubmitListener(this)
    }

    /**
     * Ends the presenter's work before the receiver registered in onCreate is unregistered; with
     * no context the receiver stays registered.
     */
    override fun onDestroy() {
        super.onDestroy()

        presenter.onDestroy()

        context?.unregisterLocalReceiver(lectureReceiver)
    }
}
