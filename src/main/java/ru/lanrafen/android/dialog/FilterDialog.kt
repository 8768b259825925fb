/*
 * Full-screen dialog where the user picks a quest, a question level and, with three tabs, an
 * answer status, each on its own pager page. The starting picks and the tab count arrive through
 * newInstance arguments and are carried across recreation by saveState and restoreState under the
 * same four keys. Each page reports its pick back through the FilterListener methods, which only
 * update the fields here. Nothing leaves the dialog until Apply passes the current values to the
 * listener, or Reset blanks them, clears every page and calls onReset.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.dialog.QuestLevelFilterFragment as FilterFragment
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter
import ru.lanrafen.android.extensions2.getStringExt

class FilterDialog : ViewStateDialog(), FilterFragment.FilterListener {

    /**
     * Current quest pick, seeded from arguments or saved state and overwritten by onQuestSelected.
     * resetFilters sets it and the next two fields to empty strings.
     */
    private var quest: String = ""
    private var level: String = ""
    private var status: String = ""
    /**
     * Number of tabs to build. createFragments and createTabTitles return entries only for 2
     * (quest, level) or 3 (adds status).
     */
    private var filterCount = 0

    /**
     * An interface for listening to a state changes.
     */
    interface FilterDialogListener {
        fun onReset()
        fun onApply(quest: String, level: String, status: String)
    }

    /**
     * Held only in memory, so it is not part of the saved bundle and has to be set on the instance
     * that is shown.
     */
    private var callback: FilterDialogListener? = null

    fun setListener(l: FilterDialogListener) {
        callback = l
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        // A non-null saved bundle takes precedence over arguments, so picks made before recreation
        // are kept rather than reverting to the values passed to newInstance.
        when (savedInstanceState) {
            null -> arguments?.let {
                quest = it.getStringExt("extra.QUEST")
                level = it.getStringExt("extra.QUEST_LEVEL")
                status = it.getStringExt("extra.QUESTION_STATUS")
                filterCount = it.getInt("extra.FILTER_COUNT")
            }
            else -> savedInstanceState.apply {
                quest = getStringExt("extra.QUEST")
                level = getStringExt("extra.QUEST_LEVEL")
                status = getStringExt("extra.QUESTION_STATUS")
                filterCount = getInt("extra.FILTER_COUNT")
            }
        }
    }

    /**
     * Uses the same keys as newInstance, so restoreState reads either bundle the same way.
     */
    override fun saveState() = Bundle().apply {
        putString("extra.QUEST", quest)
        putString("extra.QUEST_LEVEL", level)
        putString("extra.QUESTION_STATUS", status)
        putInt("extra.FILTER_COUNT", filterCount)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragmentDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_filter, container, false)
    }

    /**
     * Handling a filter question level selection.
     * @param level question level.
     */
    override fun onLevelSelected(level: String) {
        this.level = level
    }

    /**
     * Handling a filter quest selection.
     * @param quest quest title name.
     */
    override fun onQuestSelected(quest: String) {
        this.quest = quest
    }

    /**
     * Handling a filter answer status selection.
     * @param status answer status.
     */
    override fun onStatusSelected(status: String) {
        this.status = status
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // Stretches the window to fill the screen in both directions.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
        setupClickListeners()
    }

    private fun setupClickListeners() {
        // close button
        requireView().findViewById<ImageView>(ViewIds.dialogFilterClose).setOnClickListener {
            dialog?.dismiss()
        }
        // reset button
        requireView().findViewById<TextView>(ViewIds.dialogFilterReset).setOnClickListener { resetFilters() }
        // apply button
        requireView().findViewById<TextView>(ViewIds.dialogFilterApply).setOnClickListener { applyFilters() }
    }

    private fun setupViewPager() {
        val pager = requireView().findViewById<ViewPager>(ViewIds.viewPager)
        val adapter = FragmentAdapter(childFragmentManager)
        val fragments = createFragments()
        // Every page gets this dialog as its listener before it is added, so its selections land
        // in quest, level and status.
        fragments.forEach { (it as FilterFragment).apply { setListener(this@FilterDialog) } }
        val titles = createTabTitles()
        // Pairs fragment i with title i. For example, with filterCount 3 the tabs are added in the
        // order quest, level, status.
        for (i in 0 until filterCount) {
            adapter.addTab(Pair(fragments[i], titles[i]))
        }
        pager.apply {
            // A limit equal to the tab count keeps every page's fragment alive while the user
            // swipes between tabs.
            offscreenPageLimit = filterCount
            this.adapter = adapter
        }
        requireView().findViewById<TabLayout>(ViewIds.tabLayout).apply {
            // Tab labels come from the titles passed to addTab along with each fragment.
            setupWithViewPager(requireView().findViewById(ViewIds.viewPager))
        }
    }

    /**
     * Create an array of the filter fragments and initialize them with the corresponding
     * parameters.
     */
    private fun createFragments(): Array<Fragment> {
        // Pages are numbered 1, 2 and 3, and each gets the matching current value. A dialog
        // reopened with earlier picks therefore passes those picks to its pages.
        val fragments: Array<Fragment> = when (filterCount) {
            2 -> arrayOf<Fragment>(
                FilterFragment.newInstance(1, quest),
                FilterFragment.newInstance(2, level)
            )
            3 -> arrayOf(
                FilterFragment.newInstance(1, quest),
                FilterFragment.newInstance(2, level),
                FilterFragment.newInstance(3, status)
            )
            else -> emptyArray()
        }
        return fragments
    }

    /**
     * Create an array of the titles of fragments.
     */
    private fun createTabTitles(): Array<String> {
        // For the same count, the titles line up index for index with createFragments.
        val tabTitles: Array<String> = when (filterCount) {
            2 -> arrayOf(getString(R.string.tab_filter_quest), getString(R.string.tab_filter_level))
            3 -> arrayOf(
                getString(R.string.tab_filter_quest),
                getString(R.string.tab_filter_level),
                getString(R.string.tab_filter_status)
            )
            else -> emptyArray()
        }
        return tabTitles
    }

    /**
     * Pass the selected filters to the listener and close the dialog.
     */
    private fun applyFilters() {
        // Sends whatever the pages last reported, or the starting values for any page left
        // untouched.
        callback?.onApply(quest, level, status)
        dialog?.dismiss()
    }

    /**
     * Reset the filter fragment's states and close the dialog.
     */
    private fun resetFilters() {
        // The fields are cleared before onReset, so the state saved afterwards holds no picks.
        quest = ""
        level = ""
        status = ""
        val pager: ViewPager = requireView().findViewById(ViewIds.viewPager)
        val adapter: FragmentAdapter = pager.getFragmentPagerAdapter()
        // Every fragment added by setupViewPager is a FilterFragment, so this cast holds for each
        // page in the adapter.
        adapter.fragments.forEach { (it as FilterFragment).resetSelection() }
        callback?.onReset()
        dialog?.dismiss()
    }

    companion object Factory {
        /**
         * count sets the number of tabs: 2 shows quest and level, 3 also shows status.
         */
        fun newInstance(quest: String, level: String, status: String, count: Int): FilterDialog {
            return FilterDialog().apply {
                arguments = Bundle().apply {
                    putString("extra.QUEST", quest)
                    putString("extra.QUEST_LEVEL", level)
                    putString("extra.QUESTION_STATUS", status)
                    putInt("extra.FILTER_COUNT", count)
                }
            }
        }
    }
}
