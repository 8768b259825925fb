/*
 * Shows the questions for one task title in two tabs, all questions and the user's own, each a
 * QuestionsFragment built for that title. The title and selected tab come from the launch intent
 * on first start or from the saved bundle later, and viewState writes both back under the same
 * keys. onCreate inflates the layout, builds the pager, wires the toolbar and button, then
 * registers a local receiver that passes added or changed questions to every tab's fragment;
 * onDestroy unregisters it.
 */
package ru.lanrafen.android.ui.help.questions.filter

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
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.questions.list.QuestionsFragment
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.tasks.TaskTitle
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.unregisterLocalReceiver
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.extensions2.fragmentPagerAdapter
import ru.lanrafen.android.ui.help.questions.add.QuestionAddEditActivity

class QuestionsFilterActivity : BaseActivity() {

    override fun getRootView(): View = find<CoordinatorLayout>(ViewIds.rootLayout)

    private var currentItem: Int = 0
    private lateinit var taskTitle: TaskTitle
    private lateinit var receiver: BroadcastReceiver
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * With no saved state only the title is read, so currentItem stays 0 and the first tab opens.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            intent.extras?.apply {
                taskTitle = getParcelableNotNull("extra.TASK_TITLE")
            }
        } else {
            savedInstanceState.run {
                taskTitle = getParcelableNotNull("extra.TASK_TITLE")
                currentItem = getInt("extra.CURRENT_ITEM")
            }
        }
    }

    /**
     * Uses the same keys that onViewStateRestored reads, so a restored activity gets back its
     * title and the tab that was last selected.
     */
    override val viewState: Bundle
        get() = Bundle().apply {
            putParcelable("extra.TASK_TITLE", taskTitle)
            putInt("extra.CURRENT_ITEM", currentItem)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_questions_filter)
        setupToolbar(find<Toolbar>(ViewIds.toolbar))
        setupViewPager()
        setupToolbarAndFab()
        registerReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterLocalReceiver(receiver)
    }

    // Looks a view up once and keeps it for later calls
    fun <T : View> find(id: Int): T {
        // The map is created on first use. A lookup that finds nothing is stored as null, so the
        // next call for that id searches again.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[id]
        if (view == null) {
            view = findViewById(id)
            cache[id] = view
        }
        // The cast is unchecked, so asking for the wrong view type fails where the caller uses the
        // result rather than here.
        @Suppress("UNCHECKED_CAST")
        return view as T
    }

    private fun setupViewPager() {
        find<ViewPager>(ViewIds.viewPager).apply {
            // A limit of 2 covers both tabs, so neither fragment's view is torn down while the
            // user swipes between them.
            offscreenPageLimit = 2
            // Records the selected page so viewState can save it.
            addOnPageSelectedListener { this@QuestionsFilterActivity.currentItem = it }
            adapter = FragmentAdapter(supportFragmentManager).apply {
                // zip pairs fragments and titles by position: the ALL fragment gets the first
                // title and the MY fragment the second.
                createFragments().zip(createTabTitles())
                        .forEach { (fragment, title) -> addTab(Pair(fragment, title)) }
            }
            // Set after the adapter is attached, so the restored index points at an existing page.
            currentItem = this@QuestionsFilterActivity.currentItem
            find<TabLayout>(ViewIds.tabLayout).setupWithViewPager(this)
        }
    }

    private fun setupToolbarAndFab() {
        find<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        find<FloatingActionButton>(ViewIds.fab).setOnClickListener {
            val intent = Intent(this, QuestionAddEditActivity::class.java)
            // The add screen gets the same task title under the same extra key this activity
            // reads.
            intent.putExtra("extra.TASK_TITLE", taskTitle)
            startActivity(intent, null)
        }
    }

    private fun createTabTitles(): Array<String> {
        return arrayOf(getString(R.string.tab_questions_all), getString(R.string.tab_questions_my))
    }

    private fun createFragments(): Array<Fragment> {
        return arrayOf(
                QuestionsFragment.newInstance(taskTitle, "ALL", false),
                QuestionsFragment.newInstance(taskTitle, "MY", false)
        )
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction("action.QUESTION_CHANGED")
            addAction("action.QUESTION_ADDED")
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // Both actions read a Question from extra.QUESTION, and a broadcast without one is
                // ignored. Every fragment held by the pager's adapter receives the question, and
                // the cast assumes each page is a QuestionsFragment.
                when (intent?.action) {
                    "action.QUESTION_ADDED" -> intent!!.getParcelableExtra<Question>("extra.QUESTION")?.let {
                        find<ViewPager>(ViewIds.viewPager).fragmentPagerAdapter.fragments.forEach { fragment ->
                            (fragment as QuestionsFragment).addQuestion(it)
                        }
                    }
                    "action.QUESTION_CHANGED" -> intent!!.getParcelableExtra<Question>("extra.QUESTION")?.let {
                        find<ViewPager>(ViewIds.viewPager).fragmentPagerAdapter.fragments.forEach { fragment ->
                            (fragment as QuestionsFragment).onQuestionChanged(it)
                        }
                    }
                }

            }
        }
        // Paired with the unregisterLocalReceiver call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter)
    }
}
