/*
 * Hosts a two-page ViewPager, with a posts page and a groups page, linked to a TabLayout. The
 * selected page index lives in currentItem: a page-selected listener updates it, getViewState
 * saves it, restoreViewState reads it back, and setupViewPager applies it when the pager is built.
 * Views are found by id through a lazy cache that is emptied when the view is destroyed. The
 * public tab and refresh methods need the view to exist, because they cast the cache result with
 * `as`.
 */
package ru.lanrafen.android.community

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
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.community.groups.GroupsFragment
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter
import ru.lanrafen.android.groups.posts.PostsFragment

/**
 * A fragment which contains group posts and groups views.
 *
 * @see PostsFragment
 * @see GroupsFragment
 */
class CommunityFragment : BaseFragment() {

    /**
     * Page index: 0 is posts and 1 is groups, matching createTitles and the select methods.
     */
    private var currentItem = 0

    // Views looked up by id, kept until the view is destroyed.
    private var viewCache: HashMap<Int, View?>? = null

    companion object {

        private const val CURRENT_ITEM = "extra.CURRENT_ITEM"

        fun newInstance(): Fragment = CommunityFragment()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_community, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
    }

    private fun setupViewPager() {
        val viewPager = getCachedView(ViewIds.viewPager) as ViewPager
        val manager = childFragmentManager
        val adapter = FragmentAdapter(manager)
        val fragments = createFragments()
        val titles = createTitles()
        // The titles are indexed by the fragments' indices, so both arrays must keep the same
        // length and order.
        for (i in fragments.indices) {
            adapter.addTab(Pair(fragments[i], titles[i]))
        }
        // With only two pages, a limit of 2 keeps both pages alive when they are off-screen.
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageSelectedListener({ currentItem = it })
        viewPager.adapter = adapter
        // This is set after the adapter is attached, so that a restored index selects its page.
        viewPager.currentItem = currentItem
        val tab = getCachedView(ViewIds.tabLayout) as TabLayout
        tab.setupWithViewPager(getCachedView(ViewIds.viewPager) as ViewPager)
    }

    override fun getAnchorView(): View {
        return getCachedView(ViewIds.rootLayout) as RelativeLayout
    }

    /**
     * Returns null when the fragment has no view. On a miss the id is looked up and stored, and a
     * stored null counts as a miss again, so the lookup repeats next time.
     */
    fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            val root = view ?: return null
            cachedView = root.findViewById(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewReferences()
    }

    /**
     * The cached views belong to the destroyed hierarchy, so clearing them makes the next view be
     * looked up fresh.
     */
    override fun clearViewReferences() {
        viewCache?.clear()
    }

    override fun getViewState(): Bundle? {
        return Bundle().apply { putInt(CURRENT_ITEM, currentItem) }
    }

    /**
     * A null bundle leaves currentItem as it was.
     */
    override fun restoreViewState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            currentItem = it.getInt(CURRENT_ITEM)
        }
    }

    private fun createFragments(): Array<Fragment> = arrayOf(
            PostsFragment.FACTORY.createInstance(),
            GroupsFragment.create()
    )

    private fun createTitles(): Array<String> = Array(2, {
        when (it) {
            0 -> getString(R.string.tab_posts)
            else -> getString(R.string.tab_groups)
        }
    })

    /**
     * Wraps instantiateItem in startUpdate and finishUpdate to get the fragment at currentItem,
     * then asks that fragment to set up its search view.
     */
    fun refreshCurrentFragment() {
        val pager = getCachedView(ViewIds.viewPager) as ViewPager
        val adapter = pager.getFragmentPagerAdapter()
        adapter.startUpdate(pager)
        val fragment = adapter.instantiateItem(pager, currentItem)
        adapter.finishUpdate(pager)
        if (fragment is PostsFragment) {
            fragment.setupSearchView()
        } else if (fragment is GroupsFragment) {
            fragment.setupSearchView()
        }
    }

    /**
     * Passing false switches pages without the scroll animation.
     */
    fun selectPostsTab() {
        currentItem = 0
        (getCachedView(ViewIds.viewPager) as ViewPager).setCurrentItem(currentItem, false)
    }

    fun selectGroupsTab() {
        currentItem = 1
        (getCachedView(ViewIds.viewPager) as ViewPager).setCurrentItem(currentItem, false)
    }

}
