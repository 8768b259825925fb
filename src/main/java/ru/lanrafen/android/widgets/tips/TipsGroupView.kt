/*
 * Builds a row of colored tip-group buttons, one per category, and marks one of them as selected.
 * Each add method puts a TipGroupView into the list found by id, tags it with its category string,
 * and sets a click handler that restyles all tips and then reports the tag to the listener.
 * setPosition applies the same selected look by child index but does not notify the listener. The
 * tag string is the shared key: resetTipStyles and setPosition switch on it to pick each
 * category's colors, so a tag and its when branches must stay in step.
 */
package ru.lanrafen.android.widgets.tips

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.forEach
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds

class TipsGroupView: FrameLayout {

    /**
     * Must be set before any tip is clicked, because reading a lateinit before assignment throws
     * and each click handler invokes it directly.
     */
    private lateinit var tipsGroupClickListener: ((groupId: String) -> Unit)
    /**
     * The first child of this view once the layout is inflated into it. setPosition, dimTips and
     * resetTipStyles iterate this group, while the add and clear methods look up the list by
     * ViewIds.tipsGroupContainer.
     */
    private val container: ViewGroup

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): super(context, attrs, defStyleAttr) {
        // With attachToRoot true, inflate returns this view itself, so getChildAt(0) reads the
        // layout just added under it.
        val view = LayoutInflater
            .from(context)
            .inflate(R.layout.layout_tips_group_view, this, true) as ViewGroup

        container = view.getChildAt(0) as ViewGroup
    }

    fun setOnTipGroupClickListener(l: ((groupId: String) -> Unit)) {
        tipsGroupClickListener = l
    }

    /**
     * Each call appends, so a tip's index follows call order: adding operation, operator, then
     * type puts TYPE at index 2.
     */
    fun addOperationTip() {
        findViewById<LinearLayout>(ViewIds.tipsGroupContainer).addView(
            TipGroupView(context).apply {
                setTipText(R.string.tip_operation)
                setTipTextColor(R.color.tip_operations)
                setTipBackgroundResource(R.drawable.bg_tip_group_operation_unselected)
                tag = "OPERATION"
                // Order matters here. resetTipStyles first returns every tip to its unselected
                // colors and dimTips halves all alphas. Only then is this tip raised to full alpha
                // and given the selected look, so the previous selection is cleared before the new
                // one is drawn.
                setOnClickListener {
                    resetTipStyles()
                    dimTips()
                    // alpha and the setters here act on the TipGroupView from the enclosing apply,
                    // not on the listener.
                    alpha = 1f
                    setTipTextColor(R.color.tip_group_text)
                    setTipBackgroundResource(R.drawable.bg_tip_group_operation_selected)
                    // The listener is notified last, after the visuals are updated, with the same
                    // string stored as the tag.
                    tipsGroupClickListener("OPERATION")
                }
            }.apply {
                // A weight of 1 on each tip splits the list's space evenly among however many tips
                // were added.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
                )
            }
        )
    }

    /**
     * Same pattern as addOperationTip, with the operator colors and the tag OPERATOR.
     */
    fun addOperatorTip() {
        findViewById<LinearLayout>(ViewIds.tipsGroupContainer).addView(
            TipGroupView(context).apply {
                setTipText(R.string.tip_operator)
                setTipTextColor(R.color.tip_operators)
                setTipBackgroundResource(R.drawable.bg_tip_group_operator_unselected)
                tag = "OPERATOR"
                setOnClickListener {
                    resetTipStyles()
                    dimTips()
                    alpha = 1f
                    setTipTextColor(R.color.tip_group_text)
                    setTipBackgroundResource(R.drawable.bg_tip_group_operator_selected)
                    tipsGroupClickListener("OPERATOR")
                }
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
                )
            }
        )
    }

    fun addTypeTip() {
        findViewById<LinearLayout>(ViewIds.tipsGroupContainer).addView(
            TipGroupView(context).apply {
                setTipText(R.string.tip_type)
                setTipTextColor(R.color.tip_types)
                setTipBackgroundResource(R.drawable.bg_tip_group_type_unselected)
                tag = "TYPE"
                setOnClickListener {
                    resetTipStyles()
                    dimTips()
                    alpha = 1f
                    setTipTextColor(R.color.tip_group_text)
                    setTipBackgroundResource(R.drawable.bg_tip_group_type_selected)
                    tipsGroupClickListener("TYPE")
                }
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
                )
            }
        )
    }

    fun addMethodTip() {
        findViewById<LinearLayout>(ViewIds.tipsGroupContainer).addView(
            TipGroupView(context).apply {
                setTipText(R.string.tip_method)
                setTipTextColor(R.color.tip_methods)
                setTipBackgroundResource(R.drawable.bg_tip_group_method_unselected)
                tag = "METHOD"
                setOnClickListener {
                    resetTipStyles()
                    dimTips()
                    alpha = 1f
                    setTipTextColor(R.color.tip_group_text)
                    setTipBackgroundResource(R.drawable.bg_tip_group_method_selected)
                    tipsGroupClickListener("METHOD")
                }
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
                )
            }
        )
    }

    fun addVariableTip() {
        findViewById<LinearLayout>(ViewIds.tipsGroupContainer).addView(
            TipGroupView(context).apply {
                setTipText(R.string.tip_variable)
                setTipTextColor(R.color.tip_variables)
                setTipBackgroundResource(R.drawable.bg_tip_group_variable_unselected)
                tag = "VARIABLE"
                setOnClickListener {
                    resetTipStyles()
                    dimTips()
                    alpha = 1f
                    setTipTextColor(R.color.tip_group_text)
                    setTipBackgroundResource(R.drawable.bg_tip_group_variable_selected)
                    tipsGroupClickListener("VARIABLE")
                }
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
                )
            }
        )
    }

    /**
     * Same pattern as addOperationTip, with the useful colors and the tag USEFUL.
     */
    fun addUsefulTip() {
        findViewById<LinearLayout>(ViewIds.tipsGroupContainer).addView(
            TipGroupView(context).apply {
                setTipText(R.string.tip_useful)
                setTipTextColor(R.color.tip_useful)
                setTipBackgroundResource(R.drawable.bg_tip_group_useful_unselected)
                tag = "USEFUL"
                setOnClickListener {
                    resetTipStyles()
                    dimTips()
                    alpha = 1f
                    setTipTextColor(R.color.tip_group_text)
                    setTipBackgroundResource(R.drawable.bg_tip_group_useful_selected)
                    tipsGroupClickListener("USEFUL")
                }
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
                )
            }
        )
    }

    /**
     * Selects a tip by child index in the same reset, dim and highlight order as a click, without
     * calling the listener. For an index outside the children, getChildAt returns null and the
     * safe call skips the highlight, so every tip stays at half alpha with unselected colors.
     */
    fun setPosition(position: Int) {
        resetTipStyles()
        dimTips()

        container
            .getChildAt(position)
            ?.apply {
                alpha = 1f
                (this as TipGroupView).also {
                    when (it.tag) {
                        "OPERATION" -> {
                            it.setTipTextColor(R.color.tip_group_text)
                            it.setTipBackgroundResource(R.drawable.bg_tip_group_operation_selected)
                        }
                        "OPERATOR" -> {
                            it.setTipTextColor(R.color.tip_group_text)
                            it.setTipBackgroundResource(R.drawable.bg_tip_group_operator_selected)
                        }
                        "TYPE" -> {
                            it.setTipTextColor(R.color.tip_group_text)
                            it.setTipBackgroundResource(R.drawable.bg_tip_group_type_selected)
                        }
                        "METHOD" -> {
                            it.setTipTextColor(R.color.tip_group_text)
                            it.setTipBackgroundResource(R.drawable.bg_tip_group_method_selected)
                        }
                        "VARIABLE" -> {
                            it.setTipTextColor(R.color.tip_group_text)
                            it.setTipBackgroundResource(R.drawable.bg_tip_group_variable_selected)
                        }
                        "USEFUL" -> {
                            it.setTipTextColor(R.color.tip_group_text)
                            it.setTipBackgroundResource(R.drawable.bg_tip_group_useful_selected)
                        }
                    }
                }
            }
    }

    /**
     * Removes only the tip views; the stored listener is kept, so tips added later report to it.
     */
    fun clearTips() {
        findViewById<LinearLayout>(ViewIds.tipsGroupContainer).removeAllViews()
    }

    /**
     * Half alpha on every child marks it as not selected; callers then set the chosen tip back to
     * 1.
     */
    private fun dimTips() {
        container.forEach {
            it.alpha = .5f
        }
    }

    /**
     * Every child must be a TipGroupView or the cast throws. Each tag maps back to its category's
     * text color and unselected background, and an unknown tag leaves that tip as it is.
     */
    private fun resetTipStyles() {
        container.forEach {
            with(it as TipGroupView) {
                when (it.tag) {
                    "OPERATION" -> {
                        setTipTextColor(R.color.tip_operations)
                        setTipBackgroundResource(R.drawable.bg_tip_group_operation_unselected)
                    }
                    "OPERATOR" -> {
                        setTipTextColor(R.color.tip_operators)
                        setTipBackgroundResource(R.drawable.bg_tip_group_operator_unselected)
                    }
                    "TYPE" -> {
                        setTipTextColor(R.color.tip_types)
                        setTipBackgroundResource(R.drawable.bg_tip_group_type_unselected)
                    }
                    "METHOD" -> {
                        setTipTextColor(R.color.tip_methods)
                        setTipBackgroundResource(R.drawable.bg_tip_group_method_unselected)
                    }
                    "VARIABLE" -> {
                        setTipTextColor(R.color.tip_variables)
                        setTipBackgroundResource(R.drawable.bg_tip_group_variable_unselected)
                    }
                    "USEFUL" -> {
                        setTipTextColor(R.color.tip_useful)
                        setTipBackgroundResource(R.drawable.bg_tip_group_useful_unselected)
                    }
                }
            }
        }
    }


}
