/*
 * Hosts a three-tab pager of forum question lists (POPULAR, RELEVANCE, NEW), a search view and a
 * button that opens the question editor. onCreate builds the toolbar, pager and button, then
 * registers a local broadcast receiver that passes changed or added questions to every
 * ForumFragment in the pager. onDestroy unregisters that receiver. The selected tab index is kept
 * in currentItem, written out through viewState and read back in onViewStateRestored.
 */
package ru.lanrafen.android.ui.forum

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.activity_forum.*
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.core.ViewAnimator
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.unregisterLocalReceiver
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter
import ru.lanrafen.android.ui.forum.question.add.ForumQuestionAddEditActivity
import ru.lanrafen.android.ui.forum.questions.ForumFragment
import ru.lanrafen.android.widgets.search.MaterialSearchView

class ForumActivity : BaseActivity() {

    /**
     * Set by registerBroadcastReceiver during onCreate and handed to unregisterLocalReceiver in
     * onDestroy.
     */
    private lateinit var receiver: BroadcastReceiver

    /**
     * Index of the selected tab, 0 to 2; it starts at the first tab and is applied to the pager
     * when the pager is set up.
     */
    private var currentItem = 0

    override fun getRootView(): View = root

    fun getSearchView(): MaterialSearchView = searchView

    private fun createFragments() = arrayOf<Fragment>(
        ForumFragment.newInstance("POPULAR"),
        ForumFragment.newInstance("RELEVANCE"),
        ForumFragment.newInstance("NEW")
    )

    private fun createTabTitles() = arrayOf(
        getString(R.string.tab_forum_question_popular),
        getString(R.string.tab_forum_question_relevance),
        getString(R.string.tab_forum_question_new)
    )

    /**
     * An expanded search view takes the back press by collapsing. Otherwise the press goes to
     * super.onBackPressed, not this class's override, which would call back into this method.
     */
    private fun handleBackPress() {
        if (searchView.isExpanded()) {
            searchView.hideSearchLayout()
            return
        }

        super.onBackPressed()
    }

    private fun registerBroadcastReceiver() {
        fun onQuestionChanged(intent: Intent) {
            // Intents without the question extra are ignored.
            val question = intent.getParcelableExtra<ForumQuestion>("extra.FORUM_QUESTION") ?: return
            val adapter = viewPager.getFragmentPagerAdapter()
            // Every ForumFragment gets the update, so each tab's list sees the changed question.
            adapter.fragments.forEach { fragment ->
                if (fragment is ForumFragment) {
                    fragment.updateQuestion(question)
                }
            }
        }

        fun onQuestionAdded(intent: Intent) {
            val question = intent.getParcelableExtra<ForumQuestion>("extra.FORUM_QUESTION") ?: return
            val adapter = viewPager.getFragmentPagerAdapter()
            adapter.fragments.forEach { fragment ->
                if (fragment is ForumFragment) {
                    fragment.insertNewQuestion(question)
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction("action.FORUM_QUESTION_CHANGED")
            addAction("action.FORUM_QUESTION_ADDED")
        }

        val localReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // A null intent, or any action other than the two in the filter, does nothing.
                intent ?: return
                when (intent.action) {
                    "action.FORUM_QUESTION_CHANGED" -> onQuestionChanged(intent)
                    "action.FORUM_QUESTION_ADDED" -> onQuestionAdded(intent)
                }
            }
        }
        // Registered with the local broadcast manager, so only broadcasts sent through that
        // manager inside this app reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, filter)
        this.receiver = localReceiver
    }

    private fun setupFab() {
        addForumQuestionFab.setOnClickListener {
            val intent = Intent(this, ForumQuestionAddEditActivity::class.java)
            startActivity(intent, null)
        }
    }

    private fun setupViewPager() {
        val adapter = FragmentAdapter(supportFragmentManager).apply {
            val fragments = createFragments()
            val titles = createTabTitles()
            // Fragments and titles are paired by index, so both arrays must keep the same order
            // and hold three entries.
            for (idx in 0..2) {
                addTab(fragments[idx] to titles[idx])
            }
        }

        viewPager.apply {
            // With three pages, a limit of 3 keeps every tab's fragment alive while the user
            // switches tabs.
            offscreenPageLimit = 3
            // Keeps the activity field in step with the selected page so viewState stores
            // the last tab the user chose.
            addOnPageSelectedListener { this@ForumActivity.currentItem = it }
            // The adapter is set before the index, because the pager ignores a current item while
            // it has no pages. Inside apply, currentItem means the pager's property.
            this.adapter = adapter
            currentItem = this@ForumActivity.currentItem
        }
        // The tabs are built from the pager's adapter, so this must run after the adapter is set.
        tabs.setupWithViewPager(viewPager)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // With no saved bundle, currentItem stays at its default of 0.
        savedInstanceState ?: return
        currentItem = savedInstanceState.getInt("extra.CURRENT_ITEM")
    }

    override val viewState: Bundle get() = Bundle().apply { putInt("extra.CURRENT_ITEM", currentItem) }

    fun setFabHidden(hide: Boolean) {
        if (hide) {
            ViewAnimator.slideDown(addForumQuestionFab)
        } else {
            ViewAnimator.slideUp(addForumQuestionFab)
        }
    }

    /**
     * This always returns false. The home (Up) button is handled the same way as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = false.also { if (item.itemId == android.R.id.home) handleBackPress() }

    override fun onBackPressed() = handleBackPress()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forum)

        setupToolbar(toolbar)
        setupViewPager()
        setupFab()
        registerBroadcastReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterLocalReceiver(receiver)
    }
}
