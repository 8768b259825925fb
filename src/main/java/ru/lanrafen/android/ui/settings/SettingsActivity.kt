/*
 * Hosts the settings screen as two tabs in a ViewPager: the app-settings page at index 0 and the
 * profile page at index 1. Back presses and the toolbar home button first ask the app page to
 * close its font size panel, and the activity only finishes when no panel was open. The app page
 * toggles toolbar controls through setFontSizeControlsVisible and getToolbar. Activity results are
 * forwarded to the profile page. The starting tab comes from the launch intent or from saved
 * state.
 */
package ru.lanrafen.android.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.activity_settings.*
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter
import ru.lanrafen.android.extensions2.disableScrollFlags
import ru.lanrafen.android.extensions2.enableScrollFlags
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.ui.settings.app.AppSettingFragment
import ru.lanrafen.android.ui.settings.profile.ProfileSettingFragment

class SettingsActivity : BaseActivity() {

    /**
     * Tab index to open. Filled in onViewStateRestored and applied to the pager in setupViewPager.
     */
    private var currentItem: Int = 0

    override fun getRootView(): View = rootLayout

    private fun createFragments(): Array<Fragment> =
            arrayOf(AppSettingFragment.newInstance(),
                    ProfileSettingFragment.newInstance())

    private fun createTabTitles(): Array<String> =
            arrayOf(getString(R.string.tab_setting_app),
                    getString(R.string.tab_setting_profile))

    /**
     * The first back press closes an open font panel. Only when hideFontSizePanel returns false
     * does the normal back handling run.
     */
    private fun dispatchBackPressed() {
        if (!handleAppSettingsBack()) {
            super.onBackPressed()
        }
    }

    private fun handleAppSettingsBack(): Boolean {
        val fragmentAdapter = viewPager.getFragmentPagerAdapter()
        // Item 0 is the AppSettingFragment added first in setupViewPager, so the cast depends on
        // that tab order.
        return with(fragmentAdapter.getItem(0) as AppSettingFragment) {
            hideFontSizePanel()
        }
    }

    private fun setupToolbar() {
        toolbar.title = getString(R.string.settings)
    }

    private fun setupViewPager() {
        viewPager.apply {
            val fragmentAdapter = FragmentAdapter(supportFragmentManager)
            val fragments = createFragments()
            val tabTitles = createTabTitles()
            // Pairs fragments and titles by index. Both arrays hold two entries, so adding a tab
            // means widening this range too.
            for (index in 0..1) {
                fragmentAdapter.addTab(fragments[index]
                                       to tabTitles[index])
            }

            // With only two pages, this keeps both fragments alive, so index lookups in the back
            // and result handlers find live pages.
            offscreenPageLimit = 2
            adapter = fragmentAdapter
            // The label is required: inside apply, a bare currentItem refers to the pager's own
            // property.
            currentItem = this@SettingsActivity.currentItem
        }

        tabLayout.setupWithViewPager(viewPager)
    }

    // ==============================================================================================
    // EXTERNALS
    // ==============================================================================================

    fun getToolbar(): Toolbar {
        return toolbar
    }

    /**
     * Shown while the font panel is open: the apply item appears and the toolbar's scroll flags
     * are switched off, then restored on close.
     */
    fun setFontSizeControlsVisible(isVisible: Boolean) {
        with(toolbar) {
            if (this != null) {
                val menu = this.menu.findItem(R.id.applyFontSize)
                menu.isVisible = isVisible
                if (isVisible) {
                    disableScrollFlags()
                } else {
                    enableScrollFlags()
                }
            }
        }

        with(appBarLayout) {
            // Asks the app bar to re-measure after the toolbar's flags and menu change.
            this?.requestLayout()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // On a fresh start the tab comes from the intent extra. A missing extra or key leaves or
        // gives 0, which is the app tab.
        if (savedInstanceState == null) {
            intent.extras?.apply {
                currentItem = getInt("extra.CURRENT_ITEM")
            }
        } else {
            currentItem = savedInstanceState.getInt("extra.CURRENT_ITEM")
        }
    }

    // ==============================================================================================
    // OVERRIDES
    // ==============================================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // The shared toolbar setup runs before the local title is set, and the pager is built last
        // once the layout exists.
        setupToolbar(toolbar)
        setupToolbar()
        setupViewPager()
    }

    override fun onBackPressed() {
        dispatchBackPressed()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            // The home arrow takes the same path as the hardware back key, so it also closes the
            // font panel first.
            dispatchBackPressed()
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragmentAdapter = viewPager.getFragmentPagerAdapter()
        // Only the profile page, item 1, receives results.
        with(fragmentAdapter.getItem(1) as ProfileSettingFragment) {
            onActivityResult(requestCode, resultCode, data)
        }
    }
}
