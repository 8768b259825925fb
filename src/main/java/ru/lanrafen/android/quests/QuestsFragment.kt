/*
 * Shows the quest list with its levels and reacts to user and app events by asking QuestsPresenter
 * to reload. A local broadcast receiver registered in onCreate and swipe-to-refresh both lead to
 * onRetry, which loads through the cached path, while onResume runs the recreating refresh only
 * when the isReady flag is set. After each list update the presenter decides on the discount
 * banner and answers with showBanner or hideBanner, and both end in hideBanner's follow-up. The
 * receiver lives from onCreate to onDestroy, and onResume reattaches this fragment to the
 * presenter.
 */
package ru.lanrafen.android.quests

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hitechrush.jaxarush.R
import org.koin.android.ext.android.inject
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.domain.entity.additional.QuestWithLevels
import ru.lanrafen.android.domain.entity.quests.Quest
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.QuestAdapter
import ru.lanrafen.android.ui.course.levels.LecturesInLevelActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.extensions2.unregisterLocalReceiver
import ru.lanrafen.android.extensions2.addFabExtendedListener
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.widgets.search.MaterialSearchView

private const val ATTRIBUTION_QUEST_LEVELS = "quest_levels"

class QuestsFragment : BaseFragment(), QuestsView {

    private val presenter by inject<QuestsPresenter>()
    private val adapter = QuestAdapter()
    private var searchView: MaterialSearchView? = null

    /**
     * Assigned in onCreate and read in onDestroy, so it is set for the whole time it can be
     * unregistered.
     */
    private lateinit var receiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu is called for this fragment at all.
        setHasOptionsMenu(true)
        registerLectureReceiver()
    }

    private fun registerLectureReceiver() {
        val filter = IntentFilter().apply {
            addAction("action.LECTURE_CHANGED")
        }
        val context = requireContext()
        // Any lecture change broadcast in the app triggers a reload through the same path as
        // swipe-to-refresh.
        val broadcast = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                when (intent?.action) {
                    "action.LECTURE_CHANGED" -> onRetry()
                }
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcast, filter)
        receiver = broadcast
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes every item already in the menu, so this screen shows no options.
        menu.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_quests, container, false)

    override fun onResume() {
        super.onResume()
        // Reattached on each resume because the presenter keeps only one nullable view reference.
        presenter.setView(this)

        closeSearch()
        resetQuestLevelsTrack()

        // The flag is cleared before the refresh, so one setting of it causes one recreating load.
        if (isReady) {
            isReady = false
            presenter.refreshQuests()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupQuestList()
        setupRefresh()
    }

    private fun setupQuestList() {
        // The adapter is a field that outlives the view, so this runs again on each view creation;
        // the check skips the call once stable ids are on, because RecyclerView rejects changing
        // that setting while an observer is registered.
        if (!adapter.hasStableIds()) adapter.setHasStableIds(true)
        adapter.setOnLevelClickListener { quest, questLevel ->
            recordQuestOpened(quest)
            context?.let { context ->
                Intent(context, LecturesInLevelActivity::class.java).apply {
                    putExtra("extra.QUEST", quest)
                    putExtra("extra.QUEST_LEVEL", questLevel)
                }.also { intent ->
                    context.startActivity(intent, null)
                }
            }
        }

        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            // Inside apply, plain adapter names the RecyclerView property, so the fragment's
            // adapter needs the qualified reference.
            adapter = this@QuestsFragment.adapter
            // Forwards the list's scroll-driven expand state to the main activity's open-lecture
            // button.
            addFabExtendedListener { isExpand ->
                (activity as MainActivity).setOpenLectureExtended(isExpand)
            }
        }
    }

    private fun setupRefresh() {
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
        swipeRefreshLayout.setupSwipeRefreshLayout()
        swipeRefreshLayout.setOnRefreshListener {
            onRetry()
        }
    }

    override fun showQuests(questWithLevels: List<QuestWithLevels>) {
        adapter.updateQuests(questWithLevels)
        // The banner check runs only after data has reached the adapter, so its follow-up sees the
        // new list.
        presenter.checkBanner()
    }

    override fun showBanner() {
        // The lambda passed runs hideBanner, so the banner's completion leads into the same
        // follow-up as the no-banner case.
        bannerController.showBanner { hideBanner() }
    }

    override fun hideBanner() {
        // Hands off to the activity's first-run check once the tooltip manager reports the main
        // screen is past; otherwise it tries the main tip on the list.
        if (tooltipManager.isPastMainScreen()) (activity as? MainActivity)?.checkFirstRun()
        else scrollToFirstItem()
    }

    override fun getAnchorView(): View? = (activity as? MainActivity)?.getBottomNavigationView()

    override fun onRetry() {
        presenter.loadQuestsCached()
    }

    private fun scrollToFirstItem() {
        // Posting defers the lookup until the list has processed pending work, and nothing happens
        // if the view or the adapter's expanded view is absent.
        view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.post {
            adapter.expandedView?.also { view ->
                tooltipManager.maybeShowMainTip(view)
            }
        }
    }

    private fun recordQuestOpened(quest: Quest) {
        eventTracker.logArticleView(quest.id, quest.title, ATTRIBUTION_QUEST_LEVELS)
    }

    private fun resetQuestLevelsTrack() {
        // Logged on every resume under the same attribution as the level-open events.
        eventTracker.logViewItemList(ATTRIBUTION_QUEST_LEVELS)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
        requireContext().unregisterLocalReceiver(receiver)
    }

    fun closeSearch() {
        searchView?.hideSearchLayout()
    }

    companion object {
        fun newFragment(): Fragment = QuestsFragment()
    }
}
