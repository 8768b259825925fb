/*
 * Shows the lectures of one quest level as a paged list and forwards taps, scrolls and refreshes
 * to LecturesInLevelPresenter, which answers through the LecturesInLevelView callbacks. The quest
 * and level come from the launch intent or the saved bundle, and they must be set before
 * setupRecyclerView runs, because the adapter reads the level there. Paging state lives in
 * lastPage and endReached. Scrolling requests the next page, a failure rolls that page back, an
 * end signal stops further requests, and swipe refresh resets the state. A local broadcast
 * receiver, live from onCreate to onDestroy, updates a changed lecture and closes the screen when
 * new tasks are opened.
 */
package ru.lanrafen.android.ui.course.levels

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hitechrush.jaxarush.R
import org.koin.android.ext.android.inject
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.LectureAdapter
import ru.lanrafen.android.dialog.ActionDialog
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.quests.Quest
import ru.lanrafen.android.domain.entity.quests.QuestLevel
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.unregisterLocalReceiver
import ru.lanrafen.android.extensions2.addDivider
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.addFabExtendedListener
import ru.lanrafen.android.extensions2.disableAnimationOnAdapter
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.ui.course.lectures.lecture.LectureActivity
import ru.lanrafen.android.widgets.fab.ExtendedFloatingActionButton
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener

class LecturesInLevelActivity : BaseActivity(), LecturesInLevelView {
    /**
     * Injected by Koin on first use; this activity attaches itself as the view in every onResume
     * and detaches in onDestroy.
     */
    private val presenter: LecturesInLevelPresenter by inject()
    private var lectureAdapter = LectureAdapter()
    private lateinit var quest: Quest
    private lateinit var questLevel: QuestLevel
    private lateinit var scrollListener: EndlessScrollListener
    private lateinit var receiver: BroadcastReceiver
    /**
     * Page index last reported by the scroll listener and sent as skip; swipe refresh sets it back
     * to 0.
     */
    private var lastPage = 0
    private var pageSize = 10
    /**
     * Set by resetLectures when the presenter signals there are no more pages; while it is true
     * loadNextPage sends nothing, and only swipe refresh clears it.
     */
    private var endReached = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lectures_in_level)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setupToolbar(toolbar)
        setupRecyclerView()
        setupSwipeRefresh()
        setupFab()
        registerReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        // setView(null) drops the reference that onResume set.
        presenter.setView(null)
        unregisterLocalReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        // isReady comes from BaseActivity; clearing it here makes the initial load run once, so
        // returning from another screen does not repeat it.
        if (isReady) {
            isReady = false
            presenter.checkIsUserNew()
            presenter.loadLectures(quest.key, questLevel.level.toString(), lastPage, pageSize)
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps receiving while another
     * activity such as LectureActivity is in front.
     */
    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("action.LECTURE_CHANGED")
        intentFilter.addAction("action.OPEN_NEW_TASKS")
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // OPEN_NEW_TASKS is also sent by this class's own dialog callback, so every live
                // instance of this screen closes, not only the sender.
                when (intent?.action) {
                    "action.LECTURE_CHANGED" -> {
                        // Only a broadcast carrying a lecture under extra.LECTURE does anything:
                        // the level is reloaded from the presenter and that lecture's row is
                        // updated in place.
                        val lecture = intent?.getParcelableExtra<Lecture>("extra.LECTURE")
                        lecture?.let {
                            presenter.loadQuestLevel(quest.key, questLevel.level)
                            lectureAdapter.updateLecture(lecture)
                        }
                    }
                    "action.OPEN_NEW_TASKS" -> finish()
                }
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter)
    }

    private fun attachFragmentListener() {
        // Found by the same class-name tag that showTaskDialog uses; a dialog restored by the
        // fragment manager is a new object without its onAction lambda, so the lambda is set again
        // here.
        val fragment: Fragment? = supportFragmentManager.findFragmentByTag(ActionDialog::class.java.name)
        if (fragment != null) {
            (fragment as ActionDialog).onAction = {
                val intent = Intent()
                intent.action = "action.OPEN_NEW_TASKS"
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                finish()
            }
        }
    }

    private fun setupFab() {
        findViewById<ExtendedFloatingActionButton>(ViewIds.fab).apply {
            setExtended(true)
            setOnClickListener {
                presenter.loadRecommendLecture()
            }
        }
    }

    private fun setupRecyclerView() {
        lectureAdapter.animate = true
        // questLevel is lateinit and read here, so onViewStateRestored must already have set it or
        // this throws UninitializedPropertyAccessException.
        lectureAdapter.setQuestLevel(questLevel)
        // Taps are not opened directly; they go to the presenter's check first.
        lectureAdapter.setClickListener { presenter.checkPossibilityOpenLecture(it) }
        lectureAdapter.completionCallback = { trackFirstVisibleItem() }
        findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView
                    .VERTICAL, false)
            adapter = lectureAdapter
            addDivider()
            // The listener reports a page index, which loadNextPage stores and requests. It is
            // kept so that refresh, results and errors can reset or roll it back.
            scrollListener = addEndlessListener { totalItemsCount, page ->
                loadNextPage(page, totalItemsCount)
            }
            disableAnimationOnAdapter { lectureAdapter.disableAnimation() }
            // The FAB is extended or collapsed according to the flag the scroll listener passes.
            addFabExtendedListener {
                this@LecturesInLevelActivity.findViewById<ExtendedFloatingActionButton>(ViewIds.fab).setExtended(it)
            }
        }
    }

    private fun setupSwipeRefresh() {
        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).apply {
            setupSwipeRefreshLayout()
            setOnRefreshListener {
                // All three paging values return to the start, so scrolling after the refresh
                // requests pages from 0 again.
                endReached = false
                scrollListener.resetPage()
                lastPage = 0
                presenter.refreshLectures(quest.key, questLevel.level.toString(), lastPage, pageSize)
            }
        }
    }

    private fun trackFirstVisibleItem() {
        // Delayed 500 ms so that rows are laid out; the activity may be destroyed by then, hence
        // the isDestroyed check.
        findViewById<RecyclerView>(ViewIds.recyclerView).postDelayed({
            if (!isDestroyed) {
                // If the row at adapter position 1 is not laid out, holder is null and no tip is
                // shown.
                val holder = findViewById<RecyclerView>(ViewIds.recyclerView).findViewHolderForAdapterPosition(
                        1
                ) //todo: find way to avoid hardcode
                holder?.itemView?.let { rectView ->
                    tooltipManager.showLevelScreenTip(rectView)
                }
            }
        },
                500)
    }

    private fun loadNextPage(page: Int, totalItemsCount: Int) {
        // The page sent is the listener's page index, as the server reads offset.
        lastPage = page
        if (!endReached) {
            // Posted so the progress row is added after the current scroll callback rather than
            // while RecyclerView is dispatching it.
            findViewById<RecyclerView>(ViewIds.recyclerView).post {
                lectureAdapter.addProgress()
                // With pageSize 10 and the listener reporting page 2, the request is skip = 2,
                // take = 10.
                presenter.loadPagingLectures(
                        quest = quest.key,
                        level = questLevel.level.toString(), skip = lastPage,
                        take = pageSize
                )
            }
        }
    }

    override fun showLectures(lectures: List<Lecture>) {
        lectureAdapter.setLecturesWithHeader(lectures)
    }

    override fun showResumeButton() {
        findViewById<ExtendedFloatingActionButton>(ViewIds.fab).setFabText(getString(R.string.resume))
    }

    override fun openLecture(lecture: Lecture) {
        val intent = Intent(this, LectureActivity::class.java)
        intent.putExtra("extra.LECTURE", lecture)
        startActivity(intent, null)
    }

    /**
     * Builds the same intent as openLecture, so the presenter may call either one.
     */
    override fun openLectureFromLevel(lecture: Lecture) {
        val intent = Intent(this, LectureActivity::class.java)
        intent.putExtra("extra.LECTURE", lecture)
        startActivity(intent, null)
    }

    override fun getRootView(): View? {
        return findViewById<CoordinatorLayout>(ViewIds.rootLayout)
    }

    override fun replaceLectures(lectures: List<Lecture>) {
        // resetLoading lets the listener ask for another page. The rows go through addLectures,
        // without the header that the other two list calls use.
        scrollListener.resetLoading()
        lectureAdapter.addLectures(lectures)
        findViewById<RecyclerView>(ViewIds.recyclerView).stopScroll()
    }

    override fun onHideErrors() {
        // rollbackPage undoes the page step taken for the failed request, so the next scroll asks
        // for that page again, and the progress row added in loadNextPage is removed.
        scrollListener.rollbackPage()
        lectureAdapter.removeProgress()
    }

    override fun setQuestLevel(questLevel: QuestLevel) {
        lectureAdapter.updateQuestLevel(questLevel)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // On a first start the keys come from the launching intent; after recreation they come
        // from the saved bundle written by viewState.
        if (savedInstanceState == null) {
            intent.extras?.let {
                quest = it.getParcelableNotNull("extra.QUEST")
                questLevel = it.getParcelableNotNull("extra.QUEST_LEVEL")
            }
        } else {
            // Reattaches the task dialog's callback, since the dialog may have been showing before
            // recreation.
            attachFragmentListener()
            quest = savedInstanceState.getParcelableNotNull("extra.QUEST")
            questLevel = savedInstanceState.getParcelableNotNull("extra.QUEST_LEVEL")
        }
    }

    /**
     * Writes the same two keys that onViewStateRestored reads back after recreation.
     */
    override val viewState: Bundle get() {
        val bundle = Bundle()
        bundle.putParcelable("extra.QUEST", quest)
        bundle.putParcelable("extra.QUEST_LEVEL", questLevel)
        return bundle
    }

    override fun showLoadError() {
        // If the root CoordinatorLayout is not found, getRootView returns null and no snackbar is
        // shown.
        getRootView()?.showErrorSnackbar(getString(R.string.error_open_lecture))
    }

    override fun showStartButton() {
        findViewById<ExtendedFloatingActionButton>(ViewIds.fab).setFabText(getString(R.string.start))
    }

    override fun resetLectures() {
        // Setting endReached stops loadNextPage from sending more requests; the loading flag and
        // progress row are cleared as they are for a normal result.
        endReached = true
        scrollListener.resetLoading()
        lectureAdapter.removeProgress()
        findViewById<RecyclerView>(ViewIds.recyclerView).stopScroll()
    }

    override fun appendLectures(list: List<Lecture>) {
        scrollListener.resetLoading()
        lectureAdapter.addLecturesWithHeader(list)
        findViewById<RecyclerView>(ViewIds.recyclerView).stopScroll()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves like back, and returning true marks it as handled.
        onBackPressed()
        return true
    }

    override fun showTaskDialog() {
        val dialog = ActionDialog.newInstance()
        // The class-name tag lets attachFragmentListener find this dialog after recreation;
        // onAction is set after show() because the fragment commit runs later.
        dialog.show(supportFragmentManager, ActionDialog::class.java.name)
        dialog.onAction = {
            val intent = Intent()
            intent.action = "action.OPEN_NEW_TASKS"
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            finish()
        }
    }
}
