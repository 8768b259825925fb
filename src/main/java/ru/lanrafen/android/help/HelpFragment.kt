/*
 * Help screen with two tabs, all questions and my questions, each a QuestionsFragment in a
 * ViewPager linked to a TabLayout. The selected tab index is kept in currentPage, which is saved
 * and restored with the view state. A local broadcast receiver lives from onCreate to onDestroy
 * and forwards each added or changed question to every tab fragment. Public methods let the host
 * switch tabs, re-attach the search view, or open the add-question screen with the current tab's
 * task title.
 */
package ru.lanrafen.android.help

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
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.tasks.TaskTitle
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.questions.list.QuestionsFragment
import ru.lanrafen.android.ui.help.questions.add.QuestionAddEditActivity
import ru.lanrafen.android.extensions2.unregisterLocalReceiver
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter

class HelpFragment : BaseFragment() {

    /**
     * 0 is the all-questions tab and 1 is my questions. It is kept in sync by the page listener
     * and the select methods, and saved under "extra.CURRENT_ITEM".
     */
    private var currentPage: Int = 0
    /**
     * Assigned in onCreate and unregistered in onDestroy.
     */
    private lateinit var receiver: BroadcastReceiver

    /**
     * Null before the view is created or after it is destroyed.
     */
    override fun getAnchorView(): RelativeLayout? {
        return view?.findViewById(ViewIds.contentLayout)
    }

    override fun restoreViewState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // If the key is absent, getInt returns 0, so the first tab opens.
            currentPage = savedInstanceState.getInt("extra.CURRENT_ITEM")
        }
    }

    override fun getViewState(): Bundle {
        val bundle = Bundle()
        bundle.putInt("extra.CURRENT_ITEM", currentPage)
        return bundle
    }

    /**
     * Order must match createTitles, because setupViewPager pairs the two arrays by index.
     */
    private fun createFragments(): Array<out Fragment> {
        return arrayOf(
            QuestionsFragment.newInstance(null, "ALL", true),
            QuestionsFragment.newInstance(null, "MY", true)
        )
    }

    private fun createTitles(): Array<out String> {
        return arrayOf(
            getString(R.string.tab_questions_all),
            getString(R.string.tab_questions_my)
        )
    }

    companion object {
        fun newInstance(): Fragment {
            return HelpFragment()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration follows the fragment's lifetime, not its view's, so broadcasts can arrive
        // while there is no view. The handler returns early in that case.
        registerReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_help, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        requireContext().unregisterLocalReceiver(receiver)
    }

    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction("action.QUESTION_CHANGED")
        filter.addAction("action.QUESTION_ADDED")
        val context = requireContext()
        val questionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent == null) return
                // Both actions carry the question under "extra.QUESTION". A missing extra or a
                // missing view drops the broadcast, and the return leaves onReceive.
                when (intent.action) {
                    "action.QUESTION_ADDED" -> {
                        val question = intent.getParcelableExtra<Question>("extra.QUESTION")
                        if (question != null) {
                            val viewPager = view?.findViewById<ViewPager>(ViewIds.viewPager) ?: return
                            val adapter = viewPager.getFragmentPagerAdapter()
                            // Each adapter page is cast to QuestionsFragment, which holds because
                            // createFragments creates only that type; any other page type would
                            // throw ClassCastException.
                            adapter.fragments.forEach { fragment ->
                                (fragment as QuestionsFragment).addQuestion(question)
                            }
                        }
                    }
                    "action.QUESTION_CHANGED" -> {
                        val question = intent.getParcelableExtra<Question>("extra.QUESTION")
                        if (question != null) {
                            val viewPager = view?.findViewById<ViewPager>(ViewIds.viewPager) ?: return
                            val adapter = viewPager.getFragmentPagerAdapter()
                            adapter.fragments.forEach { fragment ->
                                (fragment as QuestionsFragment).onQuestionChanged(question)
                            }
                        }
                    }
                }
            }
        }
        // LocalBroadcastManager delivers only within this process.
        LocalBroadcastManager.getInstance(context).registerReceiver(questionReceiver, filter)
        receiver = questionReceiver
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
    }

    private fun setupViewPager() {
        val viewPager = requireView().findViewById<ViewPager>(ViewIds.viewPager)
        val adapter = FragmentAdapter(childFragmentManager)
        val fragments = createFragments()
        val titles = createTitles()
        // The loop bound is fixed at two tabs, so both arrays need at least two entries.
        for (i in 0..1) {
            adapter.addTab(Pair(fragments[i], titles[i]))
        }
        viewPager.apply {
            offscreenPageLimit = 2  // загружать все вкладки одновременно
            // Tracks swipes and tab taps so getViewState stores the page actually shown.
            addOnPageSelectedListener { currentPage = it }
            setAdapter(adapter)
            // Runs after setAdapter so that a restored index, such as 1, opens the my-questions
            // tab.
            setCurrentItem(currentPage)
        }

        requireView().findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(viewPager)
    }

    /**
     * requireView throws IllegalStateException if the view is not created. The cast assumes the
     * page at currentPage is a QuestionsFragment.
     */
    fun refreshCurrentPage() {
        val viewPager = requireView().findViewById<ViewPager>(ViewIds.viewPager)
        (viewPager.getFragmentPagerAdapter().getFragment(currentPage) as QuestionsFragment).attachSearchView()
    }

    fun selectAllTab() {
        // currentPage is set before switching. The jump has no smooth scroll, and the page
        // listener then writes the same value again.
        currentPage = 0
        requireView().findViewById<ViewPager>(ViewIds.viewPager).setCurrentItem(currentPage, false)
    }

    fun selectMyTab() {
        currentPage = 1
        requireView().findViewById<ViewPager>(ViewIds.viewPager).setCurrentItem(currentPage, false)
    }

    /**
     * The task title comes from the fragment of the current tab and may be null. It is passed
     * under "extra.TASK_TITLE".
     */
    fun openAddQuestion() {
        val viewPager = requireView().findViewById<ViewPager>(ViewIds.viewPager)
        val taskTitle: TaskTitle? =
            (viewPager.getFragmentPagerAdapter().getFragment(currentPage) as QuestionsFragment).getTaskTitle()
        // If the fragment has no context, nothing is started. requireView above already throws
        // when there is no view.
        context?.let { context ->
            val intent = Intent(context, QuestionAddEditActivity::class.java)
            intent.putExtra("extra.TASK_TITLE", taskTitle)
            context.startActivity(intent, null)
        }
    }
}
