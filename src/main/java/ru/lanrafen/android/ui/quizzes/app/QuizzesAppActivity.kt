/*
 * Hosts three quiz tabs in a ViewPager linked to a TabLayout, each a QuizzesAppFragment built with
 * a status string, and manages the toolbar search item and a MaterialSearchView.
 * onCreateOptionsMenu stores the menu so the public hide/show methods can toggle the search item
 * later; before it runs they do nothing. A back press first collapses an expanded search. An OK
 * result for request code 99 makes every pager fragment reload through onRetry.
 */
package ru.lanrafen.android.ui.quizzes.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.hitechrush.jaxarush.R

import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.widgets.search.MaterialSearchView

class QuizzesAppActivity : BaseActivity() {

    /**
     * Index of the selected tab, kept current by the page listener; it starts at 0, so the first
     * tab is shown on creation.
     */
    private var currentPage = 0

    private var menu: Menu? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quizzes_app)

        setupToolbar(findViewById<Toolbar>(ViewIds.toolbar))

        setupViewPager()
    }

    private fun setupViewPager() {
        val viewpag = findViewById<ViewPager>(ViewIds.viewPager)
        val adapter = FragmentAdapter(supportFragmentManager)

        val fragments = createFragments()
        val titles = getTabTitles()

        // Fragments and titles are paired by index, so both arrays must keep the same length and
        // order (three each here).
        for (i in fragments.indices) {
            adapter.addTab(Pair(fragments[i], titles[i]))
        }

        // The limit equals the tab count (3), so the pager keeps every tab's fragment alive off
        // screen instead of destroying pages away from the current one.
        viewpag.offscreenPageLimit = fragments.size
        viewpag.addOnPageSelectedListener { currentPage = it }
        viewpag.adapter = adapter
        viewpag.currentItem = currentPage

        // The TabLayout builds its tabs from the pager's adapter, so this call comes only after
        // the adapter has been assigned.
        findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(findViewById<ViewPager>(ViewIds.viewPager))
    }

    /** Создает массив фрагментов для табов ViewPager: доступные, в процессе и закрытые квизы */
    private fun createFragments(): Array<Fragment> {
        return arrayOf(
                QuizzesAppFragment.newInstance("AVAILABLE"),
                QuizzesAppFragment.newInstance("IN_PROGRESS"),
                QuizzesAppFragment.newInstance("CLOSED")
        )
    }

    /** Создает массив строк с названиями табов*/
    private fun getTabTitles() = arrayOf(
            getString(R.string.tab_app_quiz_available),
            getString(R.string.tab_app_quiz_in_progress),
            getString(R.string.tab_app_quiz_closed)
    )


    override fun getRootView(): View = findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout)

    fun getSearchView(): MaterialSearchView = findViewById(ViewIds.searchView)

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu.
     */
    fun hideSearchMenuItem() {
        menu?.let { it.findItem(R.id.search).isVisible = false }
    }

    fun showSearchMenuItem() {
        menu?.let { it.findItem(R.id.search).isVisible = true }
    }


    /**
     * Keeps the menu reference that hideSearchMenuItem and showSearchMenuItem use.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.menu_quizzes_app, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home is routed through onBackPressed, so an open search closes before the activity
            // does.
            android.R.id.home -> onBackPressed()
            R.id.search -> findViewById<MaterialSearchView>(ViewIds.searchView)?.open()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * An expanded search view consumes the back press; the activity handles it only when the
     * search is collapsed.
     */
    override fun onBackPressed() {
        if (getSearchView().isExpanded()) {
            getSearchView().hideSearchLayout()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Only an OK result with request code 99 triggers a reload. Each fragment held by the pager
     * adapter is cast to QuizzesAppFragment and told to retry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == 99) {
                val fragments = findViewById<ViewPager>(ViewIds.viewPager).getFragmentPagerAdapter().fragments
                for(qFrag in fragments) {
                    (qFrag as QuizzesAppFragment).onRetry()
                }
            }
        }
    }
}
