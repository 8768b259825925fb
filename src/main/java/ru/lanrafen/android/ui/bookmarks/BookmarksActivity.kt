/*
 * Hosts six bookmark tabs (articles, lectures, tasks, questions, forum questions, comments) in a
 * view pager linked to a tab layout. It also owns the toolbar search view and the search menu item
 * that the tab fragments share. onCreate inflates the layout, sets up the toolbar, then builds the
 * pager. The selected page index lives in currentItem, which the page listener keeps current and
 * which is saved and restored through viewState and onViewStateRestored. Back and Up both collapse
 * an expanded search layout first and otherwise finish the activity.
 */
package ru.lanrafen.android.ui.bookmarks

import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.activity_bookmarks.*
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.extensions2.isOrientationLandscape
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.ui.bookmarks.posts.BookmarksFragment as BookmarkArticlesFragment
import ru.lanrafen.android.ui.bookmarks.comments.BookmarkCommentsFragment
import ru.lanrafen.android.ui.bookmarks.lectures.BookmarksFragment as BookmarkLecturesFragment
import ru.lanrafen.android.ui.bookmarks.questions.BookmarksFragment as BookmarkQuestionsFragment
import ru.lanrafen.android.ui.bookmarks.questions.forum.BookmarkSearchFragment
import ru.lanrafen.android.ui.bookmarks.tasks.BookmarksFragment as BookmarkTasksFragment
import ru.lanrafen.android.widgets.search.MaterialSearchView

class BookmarksActivity : BaseActivity() {

    /**
     * Index of the selected pager page; it is updated on every page change, stored under
     * "extra.CURRENT_ITEM", and applied to the pager in setupViewPager.
     */
    private var currentItem: Int = 0
    /**
     * Kept from onCreateOptionsMenu so hideSearchItem and showSearchItem can toggle the search
     * item; until the menu is created it is null and both calls return without doing anything.
     */
    private var menu: Menu? = null

    override fun getRootView(): View {
        return rootLayout
    }

    /**
     * Fragments reach the activity's single search view through this property, so every tab binds
     * to the same widget.
     */
    val materialSearchView: MaterialSearchView
        get() = searchView

    // Fixed tabs in landscape, scrollable tabs otherwise
    private fun updateTabMode() {
        tabLayout.tabMode = if (isOrientationLandscape) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE
    }

    /**
     * Order must match createTabTitles, because setupViewPager pairs the two arrays by index.
     */
    private fun createFragments(): Array<Fragment> =
    arrayOf(
        BookmarkArticlesFragment.create(),
        BookmarkLecturesFragment.newInstance(),
        BookmarkTasksFragment.newInstance(),
        BookmarkQuestionsFragment.newInstance(),
        BookmarkSearchFragment.newInstance(),
        BookmarkCommentsFragment.create()
    )

    private fun createTabTitles(): Array<String> = arrayOf(

        getString(R.string.tab_articles),
        getString(R.string.tab_lectures),
        getString(R.string.tab_tasks),
        getString(R.string.tab_questions),
        getString(R.string.tab_forum_questions),
        getString(R.string.tab_comments)
    )

    private fun setupViewPager() {
        val adapter = FragmentAdapter(supportFragmentManager).apply {
            val fragments = createFragments()
            val tabNames = createTabTitles()
            // The range 0..5 covers exactly the six fragments and six titles, so adding a tab
            // means changing both arrays and this bound.
            for (i in 0..5) {
                addTab(fragments[i] to tabNames[i])
            }
        }

        // A limit of 5 keeps the other five pages alive whichever one is shown, so all tab
        // fragments stay created.
        viewPager.offscreenPageLimit = 5
        viewPager.addOnPageSelectedListener { position -> this.currentItem = position }
        viewPager.adapter = adapter
        // Selects the page held in currentItem, which stays 0 unless it was restored earlier.
        viewPager.currentItem = currentItem
        // The tab layout reads its titles from the pager's adapter, so the adapter must be set
        // before this call.
        tabLayout.setupWithViewPager(viewPager)
        updateTabMode()
    }


    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // Key must match the one written in viewState.
            currentItem = savedInstanceState.getInt("extra.CURRENT_ITEM")
        }
    }

    override val viewState: Bundle get() {
        return Bundle().apply {
            putInt("extra.CURRENT_ITEM", currentItem)
        }
    }

    fun hideSearchItem() {
        val menu = this.menu ?: return
        menu.findItem(R.id.search).isVisible = false
    }

    fun showSearchItem() {
        val menu = this.menu ?: return
        menu.findItem(R.id.search).isVisible = true
    }

    /**
     * Does not call super; an open search is collapsed first, and otherwise the activity finishes.
     */
    override fun onBackPressed() {
        if (searchView.isExpanded()) {
            searchView.hideSearchLayout()
        }
        else {
            finish()
        }
    }

    /**
     * Tab mode is recomputed here for configuration changes the activity handles itself without
     * being recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateTabMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmarks)
        setupToolbar(toolbar)
        setupViewPager()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is stored before inflation so the search item can be found later.
        this.menu = menu
        menuInflater.inflate(R.menu.menu_bookmarks, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.search) {
            // Opens the shared search view; the fragment bound to it gets the submitted query.
            searchView?.open()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Up goes through onBackPressed, so it also closes the search layout before finishing.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
