/*
 * A FragmentStatePagerAdapter fed by addTab, which keeps two parallel lists of fragments and
 * titles. Page position i maps to the i-th fragment and title.
 */
package ru.lanrafen.android.extensions

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Pages of fragments, each with its tab title, in the order addTab gets them. Only the current page is resumed, as
 * the pages attach themselves to the screen's shared views in onResume.
 */
class FragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Kept public for callers that look at the pages directly. Tabs must be added before the pager
     * asks for count or items.
     */
    val fragments = mutableListOf<Fragment>()
    private val titles = mutableListOf<String>()

    fun addTab(tab: Pair<Fragment, String>) {
        // Fragment and title are added together, so the two lists always have the same length.
        fragments.add(tab.first)
        titles.add(tab.second)
    }

    fun getFragment(position: Int): Fragment = fragments[position]

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
