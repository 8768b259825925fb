/*
 * Builds and drives a popup under the code editor that shows tip chips grouped by category, a row
 * of editing keys and a joystick for dragging a custom cursor. setTips rebuilds one category view
 * per non-empty tip type inside a vertical scroll view and keeps the TipsGroupView indicator in
 * step with the group at the top of the scroll. All key presses and cursor moves go out through
 * KeysPanelListener, which must be set before any button or the joystick is touched. A touch on
 * the joystick sets touchActive, and from then on the popup's touch interceptor takes over the
 * move events: it moves the cursor, auto-scrolls the editor near the edges, and on release turns
 * the drag into line and column moves. The same interceptor treats a release more than 150 px
 * sideways from the press as a swipe to the previous or next group.
 */
package ru.lanrafen.android.widgets.tips

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Space
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.google.android.flexbox.FlexboxLayout
import com.hitechrush.jaxarush.R

import kotlin.math.abs
import kotlin.math.roundToInt

import ru.lanrafen.android.domain.entity.tip.Tip
import ru.lanrafen.android.extensions2.dpToPixels
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.ui.ide.IDEActivity
import ru.lanrafen.android.widgets.syntaxhighlight.LineCountLayout

@SuppressLint("ClickableViewAccessibility")
class TipsPopup(private val context: Context) : PopupWindow(context) {

    companion object {}

    /**
     * Arrow and cursor drawables are loaded on first use, which happens only while a joystick drag
     * reaches an edge zone.
     */
    private val leftArrowIcon by lazy { ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_left_greenish_blue) }
    private val rightArrowIcon by lazy { ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_right_greenish_blue) }
    private val downArrowIcon by lazy { ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_down_greenish_blue) }
    private val upArrowIcon by lazy { ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_up_greenish_blue) }
    private val cursorIcon by lazy { ContextCompat.getDrawable(context, R.drawable.custom_cursor) }

    /**
     * X of the last ACTION_DOWN seen by the interceptor, compared with the release X to detect a
     * sideways swipe.
     */
    private var downX = 0f
    private var lastX = 0f
    /**
     * Last raw screen position already applied to the dragged cursor. It is advanced only when the
     * finger has moved at least a whole pixel, so slow drags build up instead of being lost.
     */
    private var lastRawX = 0
    private var lastRawY = 0
    /**
     * Nullable, so tip clicks before a listener is set are ignored.
     */
    private var onTipClickListener: ((Tip) -> Unit)? = null
    /**
     * Must be set before the more-tips button is clicked, or the click throws.
     */
    private lateinit var moreTipsClickListener: () -> Unit
    /**
     * Assigned in beginCursorDrag and read only while touchActive is true.
     */
    private lateinit var cursorView: ImageView
    /**
     * Index into tipsContainer's children. The same number is passed to tipsGroupView.setPosition,
     * so both must list the groups in the same order.
     */
    private var currentGroupIndex = 0
    /**
     * Number of category views added by the last setTips; bounds selectNextGroup.
     */
    private var groupCount = 0
    /**
     * True when the last release was a swipe. While set, the scroll listener does not recompute
     * the current group.
     */
    private var swipingHorizontally = false
    /**
     * Cleared around programmatic scrolls so the scroll callback cannot overwrite a group index
     * that was just chosen.
     */
    private var scrollListenerEnabled = true
    /**
     * Set by the joystick on press and cleared on release. While true, the interceptor consumes
     * move events.
     */
    private var touchActive = false
    /**
     * Editor cursor position at the start of the current drag, from KeysPanelListener; the Y value
     * is the reference for counting line moves on release.
     */
    private var cursorStartX = 0f
    private var cursorStartY = 0f
    /**
     * Pixel width of "w" in the editor's paint, used to turn the cursor's x into a column.
     */
    private var charWidth = 0
    /**
     * Reused for every visibility check so scrolling does not allocate.
     */
    private val visibleRect = Rect()
    private val visibleGroupIndices = mutableListOf<Int>()

    private var tipsGroupView: TipsGroupView
    private var tipsContainer: LinearLayout
    private var tipsScrollView: NestedScrollView
    private var moreTipsButton: View
    private var bottomSpace: Space
    private var rootLayout: View
    /**
     * Must be set before any key button or the joystick is used, or the click throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var keysPanelListener: KeysPanelListener
    private lateinit var tipSourceListener: TipSourceListener

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The inflated layout becomes the popup content, and every view below is looked up from
        // it, so this must run first.
        contentView = inflater.inflate(R.layout.layout_tips_view, null, false)
        val layout = contentView
        tipsGroupView = layout.findViewById(R.id.tipsGroupView)
        tipsContainer = layout.findViewById(R.id.tipsContainer)
        tipsScrollView = layout.findViewById(R.id.tipsScrollView)
        moreTipsButton = layout.findViewById(R.id.moreTipsButton)
        bottomSpace = layout.findViewById(R.id.bottomSpace)
        rootLayout = layout.findViewById(R.id.rootLayout)

        layout.findViewById<View>(R.id.tab).setOnClickListener {
            keysPanelListener.insertTab()
        }
        layout.findViewById<View>(R.id.space).setOnClickListener {
            keysPanelListener.insertSpace()
        }
        layout.findViewById<View>(R.id.equal).setOnClickListener {
            keysPanelListener.insertEqual()
        }
        layout.findViewById<View>(R.id.dot).setOnClickListener {
            keysPanelListener.insertDot()
        }
        layout.findViewById<View>(R.id.semicolon).setOnClickListener {
            keysPanelListener.insertSemicolon()
        }
        // Backspace deletes once on a tap and repeats every 300 ms while held, through a handler
        // on the main looper.
        val btnDelete: View = layout.findViewById(R.id.backspace)
        val delay = 300L
        val deleteHandler = Handler(Looper.getMainLooper())
        val deleteRunnable = RepeatingRunnable(deleteHandler, delay, this)
        btnDelete.setOnTouchListener(BackspaceTouchListener(deleteHandler, deleteRunnable, delay, this))
        layout.findViewById<View>(R.id.enter).setOnClickListener {
            keysPanelListener.pressEnter()
        }
        layout.findViewById<View>(R.id.run).setOnClickListener {
            keysPanelListener.runCode()
        }
        layout.findViewById<View>(R.id.redo).setOnClickListener {
            keysPanelListener.redo()
        }
        layout.findViewById<View>(R.id.undo).setOnClickListener {
            keysPanelListener.undo()
        }
        layout.findViewById<View>(R.id.closeTipsPopUp).setOnClickListener {
            keysPanelListener.closeTipsPopup()
            dismiss()
        }
        // Kept in a local because its width sets the control panel height in
        // ControlPanelLayoutListener.
        val btnLeft = layout.findViewById<View>(R.id.left)
        btnLeft.setOnClickListener {
            keysPanelListener.pressLeft()
        }
        layout.findViewById<View>(R.id.right).setOnClickListener {
            keysPanelListener.pressRight()
        }
        val joystick: View = layout.findViewById(R.id.joystick)
        // The joystick listener only starts and ends a drag. The moves themselves are handled by
        // the touch interceptor below.
        joystick.setOnTouchListener(JoystickTouchListener(layout, joystick, this))

        val controlPanelCont = layout.findViewById<LinearLayout>(R.id.controlPanelCont)
        val controlPanelContBottom = layout.findViewById<LinearLayout>(R.id.controlPanelContBottom)
        // Runs once after the first layout, when the left button's width is known.
        layout.viewTreeObserver.addOnGlobalLayoutListener(
            ControlPanelLayoutListener(layout, controlPanelCont, btnLeft, controlPanelContBottom, this)
        )

        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_tips_popup_view))
        // Finds the category view whose tag equals the clicked group value and scrolls it to the
        // top of the list.
        tipsGroupView.setOnTipGroupClickListener {
            for (i in 0 until tipsContainer.childCount) {
                if (it == tipsContainer.getChildAt(i).tag) {
                    currentGroupIndex = i
                    (tipsContainer.getChildAt(currentGroupIndex) as ViewGroup).let {
                        // View.scrollTo calls the scroll-change listener right away, so the flag
                        // is cleared during the scroll to keep that listener from resetting
                        // currentGroupIndex.
                        scrollListenerEnabled = false
                        tipsScrollView.scrollTo(0, it.top)
                        scrollListenerEnabled = true
                    }
                }
            }
        }
        // PopupWindow calls this before passing events to child views, and a true return keeps the
        // event from them. On ACTION_DOWN touchActive is still false, so the joystick gets the
        // press. Moves are then consumed here, and the release reaches the joystick again because
        // touchActive is cleared first.
        setTouchInterceptor(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Recorded for every press, not only joystick ones, so a swipe can start
                        // anywhere in the popup.
                        downX = event.x
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (touchActive) {
                            val rawX = event.rawX
                            val rawY = event.rawY

                            // Screen position of the popup's top edge, used as the lowest point
                            // the cursor may reach.
                            val contentViewLocation = intArrayOf(1, 1)
                            contentView.getLocationOnScreen(contentViewLocation)

                            val cursorLocation = intArrayOf(1, 1)
                            cursorView.getLocationOnScreen(cursorLocation)
                            val cursorX = cursorLocation[0]
                            val cursorY = cursorLocation[1]
                            // Requires the popup's context to be an IDEActivity, or the cast
                            // throws.
                            val screenSize = (context as IDEActivity).screenSize

                            // The cursor moves twice as far as the finger, in the same direction.
                            // If the finger goes from raw x 100 to 110, dX is -10 and the cursor's
                            // x grows by 20.
                            val dX = lastRawX - rawX
                            if (dX.toInt() != 0) {
                                val newX = (cursorView.x - (dX * 2))
                                cursorView.x = newX
                                cursorView.getLocationOnScreen(cursorLocation)
                                // Keeps the cursor within the screen width. The right-edge check
                                // uses the screen x read before this move.
                                if (cursorView.x < 0) {
                                    cursorView.x = 0f
                                } else if (cursorX + cursorView.width > screenSize.x) {
                                    cursorView.x = screenSize.x - (cursorX - cursorView.x + cursorView.width)
                                }
                                lastRawX = rawX.toInt()
                            }
                            // Same doubling vertically. The top bound is the line-count layout's
                            // scrollY, and the bottom bound places the cursor's bottom at the
                            // popup's top edge.
                            val dY = (lastRawY - rawY).roundToInt()
                            val keysPanelListener = keysPanelListener
                            if (dY != 0) {
                                val newY = (cursorView.y - (dY * 2))
                                cursorView.y = newY
                                cursorView.getLocationOnScreen(cursorLocation)
                                if (cursorView.y - keysPanelListener.getLineCountLayout().scrollY < 0) {
                                    cursorView.y = keysPanelListener.getLineCountLayout().scrollY + 0f
                                } else if (cursorY + cursorView.height > contentViewLocation[1]) {
                                    cursorView.y = contentViewLocation[1] - (cursorY - cursorView.y + cursorView.height)
                                }
                                lastRawY = rawY.toInt()
                            }
                            // Auto-scroll step is 2.5% of the screen width; on a 1080 px wide
                            // screen it is 27 px per move event.
                            val cursorMove = (screenSize.x * 0.05 / 2).roundToInt()
                            // Edge zones are checked in order: left 10% (only if the editor is
                            // scrolled right), right 10%, the popup's top edge, then the top 7% of
                            // the screen height. Only the first match scrolls, and the cursor
                            // image shows its direction.
                            if (
                                (cursorX <= screenSize.x * 0.10) &&
                                keysPanelListener.getEditorView().scrollX > 0
                            ) {
                                keysPanelListener.getEditorView().scrollX -= cursorMove
                                keysPanelListener.getCursorView()
                                    .setImageDrawable(leftArrowIcon)
                            } else if (cursorX >= screenSize.x * 0.90) {
                                keysPanelListener.getEditorView().scrollX += cursorMove
                                keysPanelListener.getCursorView()
                                    .setImageDrawable(rightArrowIcon)
                            } else if (
                                cursorY + cursorView.height >= contentViewLocation[1]
                            ) {
                                // The cursor and the line-count layout move together so the cursor
                                // stays on the same text while the view scrolls down.
                                cursorView.y += cursorMove
                                keysPanelListener.getLineCountLayout().scrollY += cursorMove
                                keysPanelListener.getCursorView()
                                    .setImageDrawable(downArrowIcon)
                            } else if (
                                cursorY < screenSize.y * 0.07 &&
                                keysPanelListener.getLineCountLayout().scrollY > 0
                            ) {
                                // Scrolls up only while the line-count layout has scroll left.
                                cursorView.y -= cursorMove
                                keysPanelListener.getLineCountLayout().scrollY -= cursorMove
                                keysPanelListener.getCursorView()
                                    .setImageDrawable(upArrowIcon)
                            } else {
                                keysPanelListener.getCursorView()
                                    .setImageDrawable(cursorIcon)
                            }
                        }
                        // Consumes the move only during a joystick drag, so the scroll view still
                        // gets ordinary scroll gestures.
                        return touchActive
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL
                    -> {
                        if (touchActive) {
                            val keysPanelListener = keysPanelListener
                            // Vertical distance between the drag's start and the cursor's final
                            // content position. A positive value means the cursor ended above its
                            // start.
                            val lineHeight = cursorStartY - (cursorView.y + keysPanelListener.getEditorView().scrollY)
                            val itemWidth = keysPanelListener.getItemWidth()
                            // Rough line count. A third of an item width is dead zone, so small
                            // slips do not change lines.
                            var move = (lineHeight / itemWidth).roundToInt()

                            // With itemWidth 30: distance 5 rounds to 0 and is within 10, so
                            // nothing moves. Distance 50 gives round(40/30) = 1, so one
                            // moveCursorRight. Distance -40 gives move -1, so one moveCursorLeft.
                            if (move == 0 && lineHeight <= (itemWidth / 3)) {

                            } else if (move > 0 || lineHeight > (itemWidth / 3)) {
                                move =
                                    (((lineHeight - (itemWidth / 3)) / itemWidth).roundToInt())
                                for (i in 0 until move) keysPanelListener.moveCursorRight()
                                cursorStartY = keysPanelListener.getCursorY()

                            } else if (move < 0) {
                                for (i in move until 0) keysPanelListener.moveCursorLeft()
                                cursorStartY = keysPanelListener.getCursorY()
                            }
                            // Column is the cursor's content x over the character width; x 130,
                            // scrollX 20 and charWidth 15 give column 10.
                            keysPanelListener.setCursorPosition(
                                (
                                    (cursorView.x + keysPanelListener.getEditorView().scrollX)
                                    / charWidth
                                ).roundToInt()
                            )
                            cursorStartX = keysPanelListener.getCursorX()
                            // Hands the caret back to the editor once the drag ends.
                            cursorView.gone()
                            keysPanelListener.getEditorView().setCursorVisible(true)
                        }

                        lastX = event.x
                        // Checked on every release. The lastX > downX branch runs
                        // selectPreviousGroup and the other branch runs selectNextGroup. Since the
                        // flag is set first, their scrolls do not trigger the scroll listener.
                        swipingHorizontally = abs(lastX - downX) > 150
                        if (swipingHorizontally) {
                            if (lastX > downX) {
                                selectPreviousGroup()
                            } else {
                                selectNextGroup()
                            }
                        }
                        // Cleared before the return below, so the release also reaches the
                        // joystick and restores its background.
                        touchActive = false
                        rootLayout.alpha = 1f
                    }
                }
                return touchActive
            }
        })

        syncGroupPosition()

        tipsScrollView.setOnScrollChangeListener { _, _, _, _, _ ->
            if (!swipingHorizontally && scrollListenerEnabled) {
                updateCurrentGroupIndex()
            }
        }

        moreTipsButton.setOnClickListener {
            moreTipsClickListener()
        }
    }

    /**
     * Inflates one category: a title and a flex row of tip chips, each with the category's
     * background and text style. The returned view is tagged with categoryType, which the
     * group-indicator click handler matches against.
     */
    private fun createCategoryView(
        categoryType: String,
        categoryBgResId: Int,
        categoryTextAppearanceResId: Int,
        categoryTitle: String,
        categoryTips: List<Tip>
    ): View {
        val categoryView =
            LayoutInflater.from(context).inflate(R.layout.layout_tips_category_view, null, false)

        categoryView.findViewById<TextView>(R.id.categoryTitle).apply {
            text = categoryTitle
        }

        val categoryTipsContainer: FlexboxLayout =
            categoryView.findViewById(R.id.categoryTipsContainer)

        for ((index, tip) in categoryTips.withIndex()) {
            // Operation tips use their own chip layout; every other type shares the plain one.
            val tipView = if (categoryType == "OPERATION") {
                LayoutInflater.from(context).inflate(R.layout.layout_tip_opeartion_view, null, false)
            } else {
                LayoutInflater.from(context).inflate(R.layout.layout_tip_view, null, false)
            }
            tipView?.apply {
                if (categoryType == "OPERATION") {
                    // Among operation tips, only these five symbols get the highlighted
                    // background.
                    if(tip.code == "\"" || tip.code == "+" ||
                        tip.code == ";" || tip.code == "." ||
                        tip.code == "="){
                        findViewById<FrameLayout>(R.id.tipBackground).background =
                            ContextCompat.getDrawable(this@TipsPopup.context, R.drawable.bg_tip_operation_highlighted)
                    }else {
                        findViewById<FrameLayout>(R.id.tipBackground).background =
                            ContextCompat.getDrawable(this@TipsPopup.context, categoryBgResId)
                    }
                } else {
                    findViewById<FrameLayout>(R.id.tipBackground).background =
                        ContextCompat.getDrawable(this@TipsPopup.context, categoryBgResId)
                }
                findViewById<TextView>(R.id.tipTitle).apply {
                    setTextAppearance(context, categoryTextAppearanceResId)
                    text = tip.code
                }
                // Chips get 4 dp side margins and 8 dp top margin; the values are converted to
                // pixels here.
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    val margin = this@TipsPopup.context.dpToPixels(4f).toInt()
                    setMargins(margin, this@TipsPopup.context.dpToPixels(8f).toInt(), margin, 0)
                }
                setOnClickListener {
                    // The click captures the tip's index in this category's list and looks up that
                    // tip when clicked.
                    onTipClickListener?.invoke(categoryTips[index])
                }
                categoryTipsContainer.addView(this)
            }
        }

        categoryView.tag = categoryType
        return categoryView
    }

    /**
     * Makes the topmost child that is at least partly on screen the current group, and updates the
     * indicator only when the index changes. If no child is visible, the index stays as it was.
     */
    private fun updateCurrentGroupIndex() {
        visibleGroupIndices.clear()
        val container = tipsContainer
        for (groupIndex in 0 until container.childCount) {
            val view = container.getChildAt(groupIndex)
            if (view.isViewVisible()) {
                visibleGroupIndices.add(groupIndex)
            }
        }
        if (visibleGroupIndices.isNotEmpty()) {
            val newGroupIndex = visibleGroupIndices[0]
            if (currentGroupIndex != newGroupIndex) {
                currentGroupIndex = newGroupIndex
                syncGroupPosition()
            }
        }
    }

    /**
     * True when any part of the view is visible on screen. visibleRect is reused to avoid
     * allocation.
     */
    private fun View.isViewVisible(): Boolean {
        tipsScrollView.getHitRect(visibleRect)
        return getLocalVisibleRect(visibleRect)
    }

    /**
     * Called from the joystick's ACTION_DOWN. It places the custom cursor over the editor caret,
     * sized to one line, and stores the start positions that the move and release handling measure
     * against.
     */
    private fun beginCursorDrag(event: MotionEvent) {
        val keysPanelListener = keysPanelListener
        cursorView = keysPanelListener.getCursorView()
        val cursorParams = cursorView.layoutParams.apply {
            height = keysPanelListener.getEditorView().lineHeight
        }
        cursorView.layoutParams = cursorParams
        cursorStartX = keysPanelListener.getCursorX()
        cursorStartY = keysPanelListener.getCursorY()
        // The editor's horizontal scroll is subtracted so the cursor lands where the caret appears
        // on screen.
        cursorView.x = cursorStartX - keysPanelListener.getEditorView().scrollX
        cursorView.y = cursorStartY
        lastRawX = event.rawX.toInt()
        lastRawY = event.rawY.toInt()
        // Measured once per drag, so a font change takes effect at the next drag.
        charWidth = keysPanelListener.getEditorView().paint.measureText("w").roundToInt()
        // Dims the panel while dragging; the release handler sets it back to full opacity.
        rootLayout.alpha = 0.5f
        keysPanelListener.getCursorView().visible()
        keysPanelListener.getEditorView().setCursorVisible(false)
    }

    private fun syncGroupPosition() {
        tipsGroupView.setPosition(currentGroupIndex)
    }

    /**
     * Does nothing on the first group. Otherwise it moves one group up and scrolls that group to
     * the top.
     */
    private fun selectPreviousGroup() {
        if (currentGroupIndex > 0) {
            currentGroupIndex--
            syncGroupPosition()
            (tipsContainer.getChildAt(currentGroupIndex) as ViewGroup).let {
                tipsScrollView.scrollTo(0, it.top)
            }
        }
    }

    /**
     * Does nothing on the last group, which is groupCount - 1.
     */
    private fun selectNextGroup() {
        if (currentGroupIndex < groupCount - 1) {
            currentGroupIndex++
            syncGroupPosition()
            (tipsContainer.getChildAt(currentGroupIndex) as ViewGroup).let {
                tipsScrollView.scrollTo(0, it.top)
            }
        }
    }

    /**
     * Hides the more-tips button.
     */
    fun showMoreTipsButton(){
        moreTipsButton.gone()
    }

    /**
     * Must be called before the popup takes any input, since every key and the joystick go through
     * this listener.
     */
    fun setKeysPanelListener(listener: KeysPanelListener) {
        keysPanelListener = listener
    }

    fun setMoreTipsClickListener(listener: () -> Unit) {
        moreTipsClickListener = listener
    }

    fun setOnTipClickListener(listener: (tip: Tip) -> Unit) {
        onTipClickListener = listener
    }

    fun setTipSourceListener(listener: TipSourceListener) {
        tipSourceListener = listener
    }

    /**
     * Replaces all groups. Tips are split by exact type string in a fixed order: OPERATION,
     * OPERATOR, TYPE, METHOD, VARIABLE, USEFUL. Types outside these six are not shown, and empty
     * types add no group. If only TYPE and USEFUL tips are given, groupCount is 2 with TYPE at
     * index 0.
     */
    fun setTips(tips: List<Tip>) {
        // The scroll position, index, indicator and views are all reset before rebuilding, so the
        // indices start again from zero.
        tipsScrollView.scrollTo(0, 0)
        groupCount = 0
        currentGroupIndex = 0
        tipsGroupView.clearTips()
        tipsContainer.removeAllViews()

        // Operations
        tips.filter { it.type == "OPERATION" }.let {
            // Each non-empty category adds a view and the matching indicator entry in the same
            // order, so container and indicator indices stay aligned.
            if (it.isNotEmpty()) {
                groupCount++
                tipsContainer.addView(
                    createCategoryView("OPERATION",
                        R.drawable.bg_tip_operation,
                        R.style.TipOperationsTextAppearance,
                        context.getString(R.string.tips_operations),
                        it
                    )
                )
                tipsGroupView.addOperationTip()
            }
        }

        //Operator
        tips.filter { it.type == "OPERATOR" }.let {
            if (it.isNotEmpty()) {
                groupCount++
                tipsContainer.addView(
                    createCategoryView("OPERATOR",
                        R.drawable.bg_tip_operator,
                        R.style.TipOperatorsTextAppearance,
                        context.getString(R.string.tips_operators),
                        it
                    )
                )
                tipsGroupView.addOperatorTip()
            }
        }

        // Types
        tips.filter { it.type == "TYPE" }.let {
            if (it.isNotEmpty()) {
                groupCount++
                tipsContainer.addView(
                    createCategoryView("TYPE",
                        R.drawable.bg_tip_type,
                        R.style.TipTypesTextAppearance,
                        context.getString(R.string.tips_types),
                        it
                    )
                )
                tipsGroupView.addTypeTip()
            }
        }

        // Methods
        tips.filter { it.type == "METHOD" }.let {
            if (it.isNotEmpty()) {
                groupCount++
                tipsContainer.addView(
                    createCategoryView("METHOD",
                        R.drawable.bg_tip_method,
                        R.style.TipMethodsTextAppearance,
                        context.getString(R.string.tips_methods),
                        it
                    )
                )
                tipsGroupView.addMethodTip()
            }
        }

        // Variables
        tips.filter { it.type == "VARIABLE" }.let {
            if (it.isNotEmpty()) {
                groupCount++
                tipsContainer.addView(
                    createCategoryView("VARIABLE",
                        R.drawable.bg_tip_variable,
                        R.style.TipVariablesTextAppearance,
                        context.getString(R.string.tips_variables),
                        it
                    )
                )
                tipsGroupView.addVariableTip()
            }
        }

        // Useful
        tips.filter { it.type == "USEFUL" }.let {
            if (it.isNotEmpty()) {
                groupCount++
                tipsContainer.addView(
                    createCategoryView("USEFUL",
                        R.drawable.bg_tip_useful,
                        R.style.TipUsefulTextAppearance,
                        context.getString(R.string.tips_useful),
                        it
                    )
                )
                tipsGroupView.addUsefulTip()
            }
        }

        // Reset the height of the space below the last category
        bottomSpace.layoutParams = (bottomSpace.layoutParams as LinearLayout.LayoutParams).apply {
            // Sets the space under the last category to the dimension resource's height.
            height = context.getResources()
                .getDimensionPixelOffset(R.dimen.tips_bottom_space_height)
        }
        // Points the indicator at the first group again after the rebuild.
        syncGroupPosition()
    }

    /**
     * Width always fills the parent; only the height comes from the caller.
     */
    fun setPopupHeight(height: Int){
        width = ViewGroup.LayoutParams.MATCH_PARENT
        this.height = height
    }

    /**
     * Marker type with no members; an instance is stored through setTipSourceListener.
     */
    interface TipSourceListener

    /**
     * Everything the popup changes in the editor goes through this: key inserts, undo and redo,
     * running code, and caret queries and moves during a joystick drag.
     */
    interface KeysPanelListener {
        fun deleteCharacter()
        fun pressEnter()
        fun closeTipsPopup()
        fun redo()
        fun undo()
        fun runCode()
        fun insertTab()
        fun insertSpace()
        fun insertEqual()
        fun insertDot()
        fun insertSemicolon()
        fun getEditorView() : TextView
        fun getCursorView(): ImageView
        fun pressLeft()
        fun pressRight()
        fun setCursorPosition(position:Int)
        fun getCursorY() : Float
        fun getCursorX() : Float
        fun getItemWidth() : Int
        fun getLineCountLayout() : LineCountLayout
        fun moveCursorRight()
        fun moveCursorLeft()
    }

    /**
     * Deletes one character and posts itself again after delayMillis, so it repeats until the
     * backspace listener removes it from the handler.
     */
    private class RepeatingRunnable(
        private val handler : Handler,
        private val delayMillis : Long,
        private val popup: TipsPopup) : Runnable {

        override fun run() {
            popup.keysPanelListener.deleteCharacter()
            handler.postDelayed(this, delayMillis)
        }
    }

    /**
     * A press schedules the repeater after the delay, and a release or cancel removes it. Only if
     * the release comes before the first repeat is one character deleted here, so a 120 ms tap
     * deletes once, while a 1000 ms hold deletes at 300, 600 and 900 ms and adds nothing on
     * release.
     */
    private class BackspaceTouchListener(
        private val handler: Handler,
        private val repeater: RepeatingRunnable,
        private val delay: Long,
        private val popup: TipsPopup) : View.OnTouchListener {

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Called for every event of the gesture, not only the release.
            v.performClick()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    handler.postDelayed(repeater, delay)
                }

                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP-> {
                    handler.removeCallbacks(repeater)
                    if (event.eventTime - event.downTime < delay) {
                        popup.keysPanelListener.deleteCharacter()
                    }
                }
            }
            // Returns true so this view gets the rest of the gesture.
            return true
        }
    }

    /**
     * Sizes the control panel from the left button's width once it is known: 72% of that width,
     * plus the extra-keyboard top and bottom paddings in landscape. In portrait the bottom panel
     * gets the same height; a 100 px button gives both panels 72 px.
     */
    private class ControlPanelLayoutListener(
        private val contentView: View,
        private val controlPanelCont: LinearLayout,
        private val leftButton: View,
        private val controlPanelContBottom: LinearLayout?,
        private val popup: TipsPopup) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            val layoutParamsCont = controlPanelCont.layoutParams
            val newHeight =
                if (contentView.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    (leftButton.width * 0.72 +
                            contentView.resources.getDimension(R.dimen.additional_keyboard_padding_top) +
                            contentView.resources.getDimension(R.dimen.additional_keyboard_padding_bottom)
                            ).toInt()
                } else {
                    val newHeight = (leftButton.width * 0.72).toInt()
                    val layoutParamsContBottom = controlPanelContBottom?.layoutParams
                    layoutParamsContBottom?.height = newHeight
                    controlPanelContBottom?.layoutParams = layoutParamsContBottom
                    newHeight
                }
            layoutParamsCont.height = newHeight
            controlPanelCont.layoutParams = layoutParamsCont

            // Removes itself after the first pass, so later layouts keep the height set here. The
            // popup's content view is the same layout the listener was added to.
            popup.contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    /**
     * Marks the start and end of a cursor drag and changes the joystick's background. The moves
     * themselves are handled by the popup's touch interceptor.
     */
    private class JoystickTouchListener(
        private val contentView: View,
        private val joystick: View,
        private val popup: TipsPopup) : View.OnTouchListener {

        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    joystick.background = ContextCompat.getDrawable(contentView.context, R.color.greyDark)
                    // Set before beginCursorDrag so the interceptor consumes the next move events.
                    popup.touchActive = true
                    popup.beginCursorDrag(event)
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL-> {
                    // Reached because the interceptor clears touchActive and passes the release
                    // on.
                    joystick.background = ContextCompat.getDrawable(contentView.context, R.color.tip_keyboard_panel)
                }
            }
            // Returns true so the joystick stays the target for the rest of the gesture.
            return true
        }
    }
}
