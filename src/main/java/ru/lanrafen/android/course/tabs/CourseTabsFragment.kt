/*
 * Hosts a two-page ViewPager, with QuestsFragment at position 0 and LecturesFragment at position
 * 1, and links it to a TabLayout whose titles come from string resources. currentItem follows the
 * selected page, survives recreation through getViewState and restoreViewState, and is applied
 * when the pager is built in onViewCreated. Child screens switch tabs without animation through
 * selectQuests and selectLectures, and refreshCurrentFragment updates the search state of the
 * visible page.
 */
package ru.lanrafen.android.course.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.course.lectures.LecturesFragment
import ru.lanrafen.android.quests.QuestsFragment

class CourseTabsFragment : BaseFragment() {

    /**
     * 0 is quests and 1 is lectures; the page listener, selectQuests and selectLectures all update
     * it.
     */
    private var currentItem: Int = 0

    companion object {

        fun newInstance(): Fragment = CourseTabsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_course, container, false)
    }

    override fun restoreViewState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            currentItem = it.getInt("extra.CURRENT_ITEM")
        }
    }

    override fun getViewState(): Bundle {
        return Bundle().apply {
            putInt("extra.CURRENT_ITEM", currentItem)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
    }

    override fun getAnchorView(): View? {
        return view?.findViewById<RelativeLayout>(ViewIds.rootLayout)
    }

    private fun createFragments(): Array<Fragment> {
        // The array index is the pager position, and createTabTitles must give titles in the same
        // order.
        return Array(2) { i ->
            when (i) {
                0 -> QuestsFragment.newFragment()
                1 -> LecturesFragment.newInstance()
                else -> QuestsFragment.newFragment()
            }
        }
    }

    private fun createTabTitles(): Array<String> {
        return Array(2) { i ->
            when (i) {
                0 -> getString(R.string.tab_quests)
                1 -> getString(R.string.tab_lectures)
                else -> getString(R.string.tab_quests)
            }
        }
    }

    /**
     * PagerAdapter expects instantiateItem to be called between startUpdate and finishUpdate. The
     * page at currentItem has its search closed for quests or re-attached for lectures.
     */
    fun refreshCurrentFragment() {
        val viewPager = requireView().findViewById<ViewPager>(ViewIds.viewPager)

        val adapter = viewPager.getFragmentPagerAdapter()
        adapter.startUpdate(viewPager)
        val fragment = adapter.instantiateItem(viewPager, this.currentItem)
        adapter.finishUpdate(viewPager)

        if (fragment is QuestsFragment) {
            fragment.closeSearch()
        } else if (fragment is LecturesFragment) {
            fragment.attachSearch()
        }
    }

    fun selectLectures() {
        // false turns off smooth scrolling; the page listener also records the new position.
        this.currentItem = 1
        requireView().findViewById<ViewPager>(ViewIds.viewPager).setCurrentItem(this.currentItem, false)
    }

    fun selectQuests() {
        this.currentItem = 0
        requireView().findViewById<ViewPager>(ViewIds.viewPager).setCurrentItem(this.currentItem, false)
    }

    private fun setupViewPager() {
        val viewPager = requireView().findViewById<ViewPager>(ViewIds.viewPager)

        val pagerAdapter = FragmentAdapter(childFragmentManager).apply {
            val fragments = createFragments()

            val pageTitles = createTabTitles()

            for (i in 0..1) {
                addTab(fragments[i] to pageTitles[i])
            }
        }

        // With two pages, this keeps both created while either one is shown.
        viewPager.offscreenPageLimit = 2

        // Registered before the adapter and start page are set, so every later page change updates
        // currentItem.
        viewPager.addOnPageSelectedListener { position -> currentItem = position }

        viewPager.adapter = pagerAdapter

        // Applies the index restored in restoreViewState, or 0 on first creation.
        viewPager.currentItem = currentItem

        requireView().findViewById<TabLayout>(ViewIds.tabLayout)
            .setupWithViewPager(requireView().findViewById<ViewPager>(ViewIds.viewPager))
    }
}
