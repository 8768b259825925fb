/*
 * Lists the options of one filter kind (quests, quest levels or question statuses) and turns the
 * tapped row into a filter value for a FilterListener. The kind and the current value come in
 * through arguments or saved state in restoreViewState and go back out through getViewState.
 * onViewCreated attaches the adapter and its tap listener, and every onStart refills the rows from
 * a string array and re-marks the row matching filterState. applySelection and
 * resolveSelectedIndex are inverse mappings between row positions and values, with row 0 standing
 * for no filter, so the two must change together with the string arrays.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.adapter.FilterAdapter
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.domain.entity.additional.FilterItem
import ru.lanrafen.android.extensions2.getStringExt

class QuestLevelFilterFragment : BaseFragment() {

    interface FilterListener {
        fun onQuestSelected(value: String)
        fun onLevelSelected(value: String)
        fun onStatusSelected(value: String)
    }

    private val questAdapter = FilterAdapter()

    private var listener: FilterListener? = null

    // 1 - quests, 2 - quest levels, 3 - question statuses
    private var filterType: Int = -1
    /**
     * Current value in the form applySelection emits: a quest constant, a level number as text, or
     * a status name; empty selects row 0.
     */
    private var filterState: String = ""

    companion object {
        /**
         * Writes the same keys that restoreViewState reads and getViewState saves.
         */
        fun newInstance(filterType: Int, filterState: String): Fragment {
            val fragment = QuestLevelFilterFragment()
            val args = Bundle()
            args.putInt("extra.FILTER_TYPE", filterType)
            args.putString("extra.FILTER_STATE", filterState)
            fragment.arguments = args
            return fragment
        }
    }

    fun setListener(listener: FilterListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_quest_level_filter, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    override fun onStart() {
        super.onStart()
        // Items are rebuilt on every start, so the list follows the resource arrays for the
        // current configuration.
        questAdapter.setItems(buildFilterItems())
        questAdapter.selectItem(resolveSelectedIndex())
    }

    override fun restoreViewState(savedInstanceState: Bundle?) {
        // A fresh fragment reads its arguments. After recreation the saved bundle takes
        // precedence, using the same keys getViewState writes.
        if (savedInstanceState == null) {
            arguments?.let {
                filterType = it.getInt("extra.FILTER_TYPE")
                filterState = it.getStringExt("extra.FILTER_STATE")
            }
        } else {
            savedInstanceState.let {
                filterType = it.getInt("extra.FILTER_TYPE")
                filterState = it.getStringExt("extra.FILTER_STATE")
            }
        }
    }

    override fun getViewState(): Bundle {
        val bundle = Bundle()
        bundle.putInt("extra.FILTER_TYPE", filterType)
        bundle.putString("extra.FILTER_STATE", filterState)
        return bundle
    }
    override fun getAnchorView(): View? = view?.findViewById<LinearLayout>(ViewIds.filterContentLayout)

    private fun setupRecyclerView() {
        val filterLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        with(requireView().findViewById<RecyclerView>(ViewIds.recyclerView)) {
            layoutManager = filterLayoutManager
            adapter = questAdapter
        }
        questAdapter.setListener { position ->
            applySelection(position)
        }
    }


    fun resetSelection() {
        // Only the adapter's checked marks are cleared; no listener call is made and filterState
        // is kept.
        questAdapter.clearChecked()
    }

    /**
     * Each branch notifies one listener method with the mapped value. filterState is not updated
     * here, so the next onStart re-marks the row from the stored value. An unknown filterType
     * returns without a call.
     */
    private fun applySelection(position: Int) {
        when (filterType) {
            1 -> when (position) {
                1 -> "QUEST_JAVA_SYNTAX"
                2 -> "QUEST_JAVA_CORE"
                3 -> "QUEST_JAVA_MULTITHREADING"
                4 -> "QUEST_JAVA_COLLECTIONS"
                5 -> "QUEST_JSP_SERVLETS"
                6 -> "QUEST_JRU_JAVA_PROFESSIONAL"
                7 -> "QUEST_JRU_HIBERNATE"
                8 -> "QUEST_JRU_SPRING"
                9 -> "QUEST_JRU_GROUP_PROJECT"
                else -> ""
            }.also { listener?.onQuestSelected(it) }

            // Level rows are offset by one: position 3 emits "2", and position 0 emits an empty
            // string meaning no level.
            2 -> (if (position > 0) (position - 1).toString()
            else "").also { listener?.onLevelSelected(it) }

            3 -> when (position) {
                1 -> "NEW"
                2 -> "ACTIVE"
                3 -> "SOLVED"
                4 -> "ARCHIVE"
                5 -> "DUBLICATE"
                else -> ""
            }.also { listener?.onStatusSelected(it) }
            else -> return
        }
    }

    private fun buildFilterItems(): List<FilterItem> {
        return when (filterType) {
            // Row i of each array is the row that applySelection maps for position i, so
            // reordering an array changes the values emitted.
            1 -> resources.getStringArray(R.array.quests_array).map { FilterItem(it) }
            2 -> resources.getStringArray(R.array.quest_levels_array).map { FilterItem(it) }
            3 -> resources.getStringArray(R.array.question_statuses_array).map { FilterItem(it) }
            else -> arrayListOf()
        }
    }

    /**
     * Maps filterState back to its row; an unknown value falls back to row 0, and an unknown
     * filterType gives -1.
     */
    private fun resolveSelectedIndex(): Int {
        return when (filterType) {
            1 -> when (filterState) {
                "QUEST_JAVA_SYNTAX" -> 1
                "QUEST_JAVA_CORE" -> 2
                "QUEST_JAVA_MULTITHREADING" -> 3
                "QUEST_JAVA_COLLECTIONS" -> 4
                "QUEST_JSP_SERVLETS" -> 5
                "QUEST_JRU_JAVA_PROFESSIONAL" -> 6
                "QUEST_JRU_HIBERNATE" -> 7
                "QUEST_JRU_SPRING" -> 8
                "QUEST_JRU_GROUP_PROJECT" -> 9
                else -> 0
            }
            2 -> parseIndex(filterState)
            3 -> when (filterState) {
                "NEW" -> 1
                "ACTIVE" -> 2
                "SOLVED" -> 3
                "ARCHIVE" -> 4
                "DUBLICATE" -> 5
                else -> 0
            }
            else -> -1
        }
    }

    /**
     * Inverse of the level branch in applySelection: "2" becomes 3, while an empty or non-numeric
     * value gives 0.
     */
    private fun parseIndex(level: String): Int = level.toIntOrNull()?.plus(1) ?: 0

}
