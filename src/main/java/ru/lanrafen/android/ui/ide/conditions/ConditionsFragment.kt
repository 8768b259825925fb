/*
 * Shows a task's condition in an AppWebView above a list of requirement rows, where a row can open
 * a recommendation dialog, and later marks those rows with validation results. State comes from
 * newInstance arguments or a saved Bundle via restoreViewState, and must be set before
 * onViewCreated reads condition. showValidationResults matches results to rows by index, so it
 * depends on the row order built by renderRequirements. updateRequirements drops old results and
 * rebuilds both the list and the page.
 */
package ru.lanrafen.android.ui.ide.conditions

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.dialog.RecommendationDialog
import ru.lanrafen.android.domain.entity.tasks.Requirements
import ru.lanrafen.android.domain.entity.tasks.validation.TaskValidationRequirement
import ru.lanrafen.android.extensions2.dpToPixels
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.parseHtmlContent
import ru.lanrafen.android.extensions2.setDrawableLeft
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.ui.webview.AppWebView

class ConditionsFragment : BaseFragment() {

    /**
     * Read by setupWebView and getViewState, so either restoreViewState or updateRequirements must
     * set it before those run.
     */
    private lateinit var condition: String
    /**
     * When null or empty, the requirements title is hidden and no rows are built.
     */
    private var requirements: List<Requirements>? = null
    /**
     * Kept so that getViewState saves the results and onViewCreated can reapply them after the
     * view is recreated.
     */
    private var validationRequirements: List<TaskValidationRequirement>? = null

    private lateinit var requirementsList: LinearLayout
    private lateinit var requirementsTitle: TextView
    private lateinit var webView: AppWebView
    private lateinit var loadingProgress: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_conditions, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requirementsList = view.findViewById(R.id.requirementsList)
        requirementsTitle = view.findViewById(R.id.requirementsTitle)
        webView = view.findViewById(R.id.webView)
        loadingProgress = view.findViewById(R.id.progressBar)

        setupWebView()
        // Results are applied only after the rows exist, because showValidationResults looks each
        // row up by its index in requirementsList.
        renderRequirements()
        validationRequirements?.let { showValidationResults(it) }
    }

    // null, пока у фрагмента нет view
    override fun getAnchorView(): View? = view?.findViewById<NestedScrollView>(R.id.scrollView)

    @SuppressLint("InflateParams")
    private fun renderRequirements() {
        // Clearing first keeps rows from being duplicated when updateRequirements renders again.
        requirementsList.removeAllViews()
        val taskRequirements = requirements
        if (taskRequirements.isNullOrEmpty()) {
            requirementsTitle.gone()
            return
        }

        requirementsTitle.visible()
        // toInt truncates, so a converted value of 10.5 px becomes 10. The conversion is done
        // once, outside the loop.
        val topMargin = requireContext().dpToPixels(4f).toInt()
        val bottomMargin = requireContext().dpToPixels(8f).toInt()
        taskRequirements.forEach { requirement ->
            val inflater = LayoutInflater.from(requireContext())
            // Inflating with a null parent ignores the layout_ attributes of the item's root, so
            // width, height and margins are set explicitly below.
            val itemView = inflater.inflate(R.layout.item_requirement, null, false)
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(0, topMargin, 0, bottomMargin)
            itemView.layoutParams = layoutParams

            val itemDesc: TextView = itemView.findViewById(R.id.requirementDesc)
            // The description is treated as HTML markup rather than plain text.
            itemDesc.text = itemDesc.parseHtmlContent(requirement.description)

            val itemIcon: ImageView = itemView.findViewById(R.id.recommendationArrow)
            val recommendation = requirement.recommendation
            // The arrow and tap only appear for a non-empty recommendation; otherwise the listener
            // is cleared so a reused row cannot open a stale dialog.
            if (recommendation != null && recommendation.description.isNotEmpty()) {
                itemIcon.visible()
                itemView.setOnClickListener { showRecommendationDialog(recommendation.description) }
            } else {
                itemView.setOnClickListener(null)
                itemIcon.invisible()
            }
            // Rows are added in list order, which gives each requirement the index that
            // showValidationResults uses.
            requirementsList.addView(itemView)
        }
    }

    private fun setupWebView() {
        // Both listeners are registered before loadContent, so the progress bar also covers the
        // first load.
        webView.setOnPageStartedListener { loadingProgress?.visible() }
        webView.setOnPageFinishedListener { loadingProgress?.gone() }
        webView.loadContent(condition)
    }

    //region рекомендации
    private fun showRecommendationDialog(recommendation: String) {
        // The dialog is shown through childFragmentManager and tagged with its class name.
        RecommendationDialog.newInstance(recommendation).show(childFragmentManager, RecommendationDialog::class.java.name)
    }
    //endregion

    //region работа с состоянием (переворот экрана)
    override fun restoreViewState(savedInstanceState: Bundle?) {
        // On first creation only the arguments are read; without arguments condition stays unset.
        // Validation results are never in the arguments, so they come only from saved state.
        if (savedInstanceState == null) {
            val args = arguments ?: return
            requirements = args.getParcelableArrayList<Requirements>("extra.REQUIREMENTS")
            condition = args.getStringExt("extra.CONDITION")
        } else {
            with(savedInstanceState) {
                requirements = getParcelableArrayList("extra.REQUIREMENTS")
                validationRequirements = getParcelableArrayList("extra.VALIDATION_REQUIREMENTS")
                condition = getStringExt("extra.CONDITION")
            }
        }
    }

    override fun getViewState(): Bundle {
        // The lists are copied into ArrayLists because putParcelableArrayList takes that type;
        // null lists are stored as null.
        val outbundle = Bundle()
        with(outbundle) {
            putParcelableArrayList("extra.REQUIREMENTS", requirements?.let { ArrayList(it) })
            putParcelableArrayList("extra.VALIDATION_REQUIREMENTS", validationRequirements?.let { ArrayList(it) })

            putString("extra.CONDITION", condition)
        }
        return outbundle
    }
    //endregion

    fun updateRequirements(condition: String, requirements: List<Requirements>?) {
        // Needs the view to exist, since requirementsList and webView are used. Old validation
        // results are cleared because they belong to the previous requirements.
        this.condition = condition
        this.requirements = requirements
        this.validationRequirements = null
        renderRequirements()
        webView.loadContent(condition)
    }

    @SuppressLint("SetTextI18n")
    fun showValidationResults(validationRequirements: List<TaskValidationRequirement>) {
        this.validationRequirements = validationRequirements
        // Result i goes to row i. For example, results [SUCCESS, FAILED] give row 0 the success
        // icon with its arrow hidden. Row 1 gets the failed icon, with an arrow only if its
        // recommendation is non-empty.
        validationRequirements.forEachIndexed { index, requirement ->
            val item = requirementsList.getChildAt(index)
            val itemStatus: TextView = item.findViewById(R.id.requirementStatus)
            val itemIcon: ImageView = item.findViewById(R.id.recommendationArrow)
            // Any text is cleared; the status is shown only through the left drawable.
            itemStatus.text = ""
            // A status other than these three strings leaves the row's drawable and arrow as they
            // were.
            when(requirement.status) {
                "UNKNOWN" -> {
                    itemStatus.setDrawableLeft(R.drawable.ic_unknown)
                    itemIcon.invisible()
                }
                "SUCCESS" -> {
                    itemStatus.setDrawableLeft(R.drawable.ic_success)
                    itemIcon.invisible()
                }
                "FAILED" -> {
                    itemStatus.setDrawableLeft(R.drawable.ic_failed)
                    // For a failed row, the recommendation comes from the validation result and
                    // replaces any tap set when the row was rendered.
                    val recommendation = requirement.recommendation
                    if (recommendation != null && recommendation.description.isNotEmpty()) {
                        itemIcon.visible()
                        item.setOnClickListener { showRecommendationDialog(recommendation.description) }
                    } else {
                        item.setOnClickListener(null)
                        itemIcon.invisible()
                    }
                }
            }
        }
    }

    companion object ConditionsFactory {
        /**
         * Stores the condition and requirements under the same keys that restoreViewState reads;
         * null requirements render with the title hidden.
         */
        fun newInstance(condition: String, requirements: List<Requirements>?): Fragment {
            val fragment = ConditionsFragment()
            val args = Bundle()
            args.putString("extra.CONDITION", condition)
            args.putParcelableArrayList("extra.REQUIREMENTS", requirements?.let { ArrayList(it) })
            fragment.arguments = args
            return fragment
        }
    }
}
