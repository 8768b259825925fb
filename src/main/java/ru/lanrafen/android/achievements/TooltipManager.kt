/*
 * Runs a numbered tutorial of tooltips whose current step is saved through PreferencesManager.
 * attach must come first, because every show method returns early without a context. Each public
 * show method re-reads the saved step and builds a ToolTipView through createTooltip, then adds it
 * to the container. A click on the tooltip advances and saves the step, then removes the view. On
 * the main screen and in the lecture task, the click also calls the same method again to show the
 * next step.
 */
package ru.lanrafen.android.achievements

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.tooltip.ToolTipView

// Steps 0-4: main screen, 5: level screen, 6: lecture "next" button, 7-9: lecture task.
class TooltipManager(private val preferencesManager: PreferencesManager) {

    /**
     * Holds only the latest tooltip; the click lambdas read this field when they fire, so they
     * remove whatever it holds at that moment.
     */
    private var tooltip: ToolTipView? = null
    private var container: ViewGroup? = null
    private var context: Context? = null

    /**
     * This copy is loaded once at construction, but the show methods reload it from preferences
     * before deciding, so the saved value wins.
     */
    private var step = preferencesManager.getToolTipPosition()

    fun attach(context: Context?, container: ViewGroup?) {
        this.context = context
        this.container = container
    }

    /**
     * Becomes true once the fifth main-screen tip (step 4) has been clicked, which leaves the step
     * at 5.
     */
    fun isPastMainScreen(): Boolean = step > 4

    /**
     * At step 6 the tip anchors to rectViewNext; any other step goes to resumeLectureTip, which
     * acts only from step 7 on.
     */
    fun showLectureNextTip(rectViewNext: View, view: View?) {
        val ctx = context ?: return
        step = preferencesManager.getToolTipPosition()
        if (step == 6) {
            tooltip = createTooltip(rectViewNext, null, ctx.getString(R.string.tool_tip_lecture_screen_next_desc)) {
                advanceStep()
                container?.removeView(tooltip)
            }
            container?.addView(tooltip)
        } else {
            resumeLectureTip(view)
        }
    }

    fun showLevelScreenTip(rectView: View) {
        val ctx = context ?: return
        step = preferencesManager.getToolTipPosition()
        if (step == 5) {
            tooltip = createTooltip(rectView, null, ctx.getString(R.string.tool_tip_lectures_in_level_screen_desc)) {
                advanceStep()
                container?.removeView(tooltip)
            }
            container?.addView(tooltip)
        }
    }

    fun maybeShowMainTip(rectView: View) {
        step = preferencesManager.getToolTipPosition()
        // Steps 5 and above leave the main screen untouched.
        if (step <= 4) showMainScreenTip(rectView)
    }

    private fun showMainScreenTip(view: View) {
        val ctx = context ?: return
        step = preferencesManager.getToolTipPosition()
        when (step) {
            0 -> {
                tooltip = createTooltip(null, ctx.getString(R.string.tool_tip_main_screen_title_0), ctx.getString(R.string.tool_tip_main_screen_desc_0)) {
                    // The step is advanced before the recursive call so that call shows the next
                    // tip; after step 4 it reaches case 5, which creates nothing and ends the
                    // chain.
                    advanceStep(); container?.removeView(tooltip); showMainScreenTip(view)
                }
                container?.addView(tooltip)
            }
            1 -> {
                tooltip = createTooltip(null, null, ctx.getString(R.string.tool_tip_main_screen_desc_1)) {
                    advanceStep(); container?.removeView(tooltip); showMainScreenTip(view)
                }
                container?.addView(tooltip)
            }
            2 -> {
                tooltip = createTooltip(null, null, ctx.getString(R.string.tool_tip_main_screen_desc_2)) {
                    advanceStep(); container?.removeView(tooltip); showMainScreenTip(view)
                }
                container?.addView(tooltip)
            }
            3 -> {
                tooltip = createTooltip(null, null, ctx.getString(R.string.tool_tip_main_screen_desc_3)) {
                    advanceStep(); container?.removeView(tooltip); showMainScreenTip(view)
                }
                container?.addView(tooltip)
            }
            4 -> {
                // Only step 4 anchors to the passed view; steps 0-3 pass null and get a card with
                // no arrow.
                tooltip = createTooltip(view, null, ctx.getString(R.string.tool_tip_main_screen_desc_4)) {
                    advanceStep(); container?.removeView(tooltip); showMainScreenTip(view)
                }
                container?.addView(tooltip)
            }
            5 -> container?.removeView(tooltip)
        }
    }

    private fun showLectureTip(view: View) {
        val ctx = context ?: return
        // Uses the step field as set by resumeLectureTip or advanceStep, without reading
        // preferences again.
        when (step) {
            7 -> {
                tooltip = createTooltip(null, null, ctx.getString(R.string.tool_tip_lecture_screen_task_desc_0)) {
                    advanceStep(); container?.removeView(tooltip); showLectureTip(view)
                }
                container?.addView(tooltip)
            }
            8 -> {
                tooltip = createTooltip(view, null, ctx.getString(R.string.tool_tip_lecture_screen_task_desc_1)) {
                    advanceStep(); container?.removeView(tooltip); showLectureTip(view)
                }
                container?.addView(tooltip)
            }
            // Step 9 ends the lecture chain with no new tooltip.
            9 -> container?.removeView(tooltip)
        }
    }

    private fun createTooltip(view: View?, title: String?, description: String, onClick: () -> Unit): ToolTipView? {
        val ctx = context ?: return null
        return ToolTipView(ctx).apply {
            title?.let { setTitle(it) } ?: hideTitle()
            setDescription(description)
            // With an anchor, a click on the highlighted rect or the close action advances the
            // step; without one, the card is placed with its arrow hidden and a click on the
            // tooltip advances it.
            view?.let {
                showAt(it)
                setOnRectClickListener { onClick() }
                setOnToolTipCloseListener { onClick() }
            } ?: run {
                positionCard()
                hideCardArrow()
                setOnToolTipClickListener { onClick() }
            }
            // Only step 6 keeps its close button, with the arrow aligned right; every other step
            // hides the close button.
            if (step == 6) alignArrowRight() else hideCloseButton()
            setPosition(step)
        }
    }

    private fun advanceStep() {
        // Saved right away so the next read from preferences starts at the following tip.
        step++
        preferencesManager.setToolTipPosition(step)
    }

    private fun resumeLectureTip(view: View?) {
        step = preferencesManager.getToolTipPosition()
        // A null view skips the lecture task tips and leaves the step unchanged.
        if (step >= 7 && view != null) showLectureTip(view)
    }
}
