/*
 * Hosts three task lists, for the ASSIGNED, IN_PROGRESS and SOLVED statuses, as pages of a
 * ViewPager linked to a TabLayout. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, asks every page fragment to load tasks when a task-changed action
 * arrives. currentItem tracks the selected page. It is written to and read from a Bundle by
 * getViewState and restoreViewState, chooses the first page shown when the pager is built, and is
 * read by refreshCurrentFragment and reset by selectFirstTab.
 */
package ru.lanrafen.android.ui.tasks.tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.unregisterLocalReceiver
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.tasks.TasksFragment

class TasksPagerFragment : BaseFragment() {

    companion object {
        fun newInstance(): Fragment = TasksPagerFragment()
    }

    /**
     * Set in onCreate so that onDestroy unregisters the same receiver instance.
     */
    private lateinit var receiver: BroadcastReceiver

    /**
     * Index of the selected page, from 0 to 2 because setupViewPager adds three tabs.
     */
    private var currentItem = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver lives from onCreate to onDestroy, longer than the view, so broadcasts can
        // arrive while no view exists.
        registerTaskReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_tasks_all, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
    }

    override fun getAnchorView(): View? = view?.findViewById<RelativeLayout>(ViewIds.rootLayout)

    /**
     * A null bundle leaves currentItem unchanged, and the key must match the one used in
     * getViewState.
     */
    override fun restoreViewState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            currentItem = it.getInt("extra.CURRENT_ITEM")
        }
    }

    override fun getViewState(): Bundle {
        return Bundle().apply { putInt("extra.CURRENT_ITEM", currentItem) }
    }

    private fun registerTaskReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction("action.TASK_CHANGED")
        }
        val context = requireContext()

        // Reloads every task list when a task changes elsewhere in the app
        val taskReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                when (intent?.action) {
                    "action.TASK_CHANGED" -> {
                        // With no view the safe call skips the reload. Each adapter fragment is
                        // cast to TasksFragment, so a page of any other type would throw
                        // ClassCastException.
                        view?.findViewById<ViewPager>(ViewIds.viewPager)?.let { pager ->
                            pager.getFragmentPagerAdapter().fragments.forEach {
                                (it as TasksFragment).loadMoreTasks()
                            }
                        }
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(taskReceiver, intentFilter)
        receiver = taskReceiver
    }

    private fun setupViewPager() {
        val pager = requireView().findViewById<ViewPager>(ViewIds.viewPager)
        val adapter = FragmentAdapter(childFragmentManager)
        val fragments = createFragments()
        val tabTitles = createTabTitles()
        (0..2).forEach { adapter.addTab(fragments[it] to tabTitles[it]) }
        pager.apply {
            // With three pages, a limit of 3 keeps both neighbours of any page created.
            offscreenPageLimit = 3
            // This listener keeps currentItem in step with the visible page for getViewState and
            // refreshCurrentFragment.
            addOnPageSelectedListener { position ->
                currentItem = position
            }
            setAdapter(adapter)
            // This runs after setAdapter because ViewPager ignores page selection while it has no
            // adapter. That lets a restored currentItem take effect here.
            setCurrentItem(currentItem)
        }

        // This runs after the adapter is set so that TabLayout builds its tabs from the pager's
        // adapter.
        requireView().findViewById<TabLayout>(ViewIds.tabLayout)
            .setupWithViewPager(requireView().findViewById(ViewIds.viewPager))
    }

    /**
     * The array order fixes the page positions 0, 1 and 2, which must line up with
     * createTabTitles.
     */
    private fun createFragments(): Array<Fragment> = arrayOf(
        TasksFragment.newInstance("ASSIGNED"),
        TasksFragment.newInstance("IN_PROGRESS"),
        TasksFragment.newInstance("SOLVED")
    )

    private fun createTabTitles(): Array<String> = arrayOf(
        getString(R.string.tab_tasks_new),
        getString(R.string.tab_tasks_progress),
        getString(R.string.tab_tasks_solved)
    )

    override fun onDestroy() {
        super.onDestroy()
        requireContext().unregisterLocalReceiver(receiver)
    }

    /**
     * requireView throws outside the view's lifetime, so call this only while the view exists.
     */
    fun refreshCurrentFragment() {
        val pager = requireView().findViewById<ViewPager>(ViewIds.viewPager)
        val adapter = pager.getFragmentPagerAdapter()
        // The startUpdate, instantiateItem and finishUpdate calls follow the PagerAdapter
        // contract, so the fragment at currentItem is fetched or created and any transaction the
        // adapter starts is finished.
        adapter.startUpdate(pager)
        val fragment = adapter.instantiateItem(pager, currentItem)
        adapter.finishUpdate(pager)
        (fragment as TasksFragment).setupSearchView()
    }

    fun selectFirstTab() {
        currentItem = 0
        val pager = requireView().findViewById<ViewPager>(ViewIds.viewPager)
        // Setting the pager page also fires the page-selected listener, which writes the same 0
        // back into currentItem.
        pager.currentItem = currentItem
    }
}
