/*
 * Shows a read-only code template above an editable solution editor and checks the typed solution
 * against the template after every text change. Each change runs checkSolution, which colours the
 * solution background or asks the presenter to validate on an exact match. It also runs
 * highlightTemplateDiffLines, which places bars on the first mismatching line and scrolls both
 * panes to it. User edits are recorded in ScreenHistory for the undo and redo buttons. A global
 * layout listener switches between edit and read layouts when the keyboard opens or closes, and a
 * drag handle moves a stub image through dispatchTouchEvent. Task, template, discussion, edit
 * mode, solution text and font-panel flag go through viewState and onViewStateRestored, and
 * onResume either reloads task info or redraws from the restored state.
 */
package ru.lanrafen.android.ui.tasks.typing

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Selection
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.hitechrush.jaxarush.R
import kotlin.math.roundToInt
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.dialog.CongratulationsDialog
import ru.lanrafen.android.dialog.RatingDialog
import ru.lanrafen.android.fontsize.FontSizeLayout
import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.domain.entity.tasks.TaskTemplate
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.extensions2.decodeBase64
import ru.lanrafen.android.extensions2.disableScrollFlags
import ru.lanrafen.android.extensions2.enableScrollFlags
import ru.lanrafen.android.extensions2.getNavigationBarHeight
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.getStatusBarHeight
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.isOrientationPortrait
import ru.lanrafen.android.extensions2.pixelsToDp
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.showKeyboard
import ru.lanrafen.android.extensions2.showSuccessSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.achievements.AchievementsListView
import ru.lanrafen.android.achievements.ScreenHistory
import ru.lanrafen.android.extensions2.removeAchievementDialog
import ru.lanrafen.android.extensions2.addWithEmptyTextChanged as addTextChanged
import ru.lanrafen.android.popupmenu.PopupMenuWrapper
import ru.lanrafen.android.widgets.syntaxhighlight.LineCountLayout
import ru.lanrafen.android.widgets.syntaxhighlight.SyntaxHighlighter

class TaskTypingActivity : BaseActivity(), TaskTypingView {
    /**
     * The three drawables load lazily on first use and are swapped into the cursor stub while
     * dragging: the down arrow while auto-scrolling down, the up arrow while auto-scrolling up,
     * and the plain cursor otherwise.
     */
    private val arrowDownDrawable: Drawable? by lazy {
        ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_down_greenish_blue)
    }

    private val arrowUpDrawable: Drawable? by lazy {
        ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_up_greenish_blue)
    }

    private val cursorDrawable: Drawable? by lazy {
        ContextCompat.getDrawable(this, R.drawable.custom_cursor)
    }

    /**
     * Injected by Koin; onResume registers this activity with it through setView before any other
     * presenter call.
     */
    private val presenter: TaskTypingPresenter by inject()

    /**
     * History of solution texts: the text watcher passes user edits to visit, and goBack and
     * goForward return stored texts for the undo and redo buttons.
     */
    private val solutionHelper: ScreenHistory by inject()

    /**
     * Assigned in onViewStateRestored from the intent extra or the saved bundle, and replaced by
     * showTask; reading it before either throws UninitializedPropertyAccessException.
     */
    private lateinit var task: Task

    private var taskTemplate: TaskTemplate? = null

    private var discussion: Discussion? = null

    /**
     * Saved in viewState and reapplied by loadTemplateWhenLaidOut, so a recreated screen reopens
     * the editor if it was in edit mode.
     */
    private var editMode: Boolean = false

    /**
     * Solution text read from saved state; it is only used to redraw the highlight bars once the
     * template has been laid out.
     */
    private var restoredSolution: String? = null

    /**
     * Last keyboard state seen by the layout listener, so the open and close branches each run
     * once per transition and not on every layout pass.
     */
    private var keyboardOpen = false

    private var templateChars: CharArray? = null

    /**
     * True at start and after every font size change, so the next highlight pass measures the line
     * height and character width again.
     */
    private var needsMetricsUpdate = true

    /**
     * Raw screen coordinates of the last touch point the drag acted on; they are updated only
     * after a nonzero move, so small deltas add up until they reach a whole pixel.
     */
    private var touchStartX = 0

    private var touchStartY = 0

    /**
     * Cursor position at drag start, in the solution editor's layout coordinates; on release,
     * cursorY minus the stub's y gives how far the stub was dragged vertically.
     */
    private var cursorX = 0f

    private var cursorY = 0f

    /**
     * Width in pixels of "w" in the solution editor's paint; the drag code treats every character
     * as this wide when turning the stub's x into a column.
     */
    private var charWidth = 0

    /**
     * Set on ACTION_DOWN on the drag handle and cleared on ACTION_UP or ACTION_CANCEL; while it is
     * set, dispatchTouchEvent moves the stub.
     */
    private var cursorDragging = false

    /**
     * Set just before undo or redo calls setText, so the text watcher skips recording that text;
     * the watcher clears it after every change.
     */
    private var programmaticChange: Boolean = false

    /**
     * Non-null only while the font panel is attached to the toolbar; handleBack checks it to
     * decide whether back closes the panel or the screen.
     */
    private var fontSizePanel: FontSizeLayout? = null

    /**
     * Saved in the bundle; onCreateOptionsMenu reopens the panel when it is true, because the menu
     * items it toggles exist only after inflation.
     */
    private var fontSizeVisible = false

    /**
     * Applies value as the text size of both editors and flags the metrics for re-measuring. The
     * font panel's change listener calls it with each new size.
     */
    override fun showDarkMatter(value: Int) {
        needsMetricsUpdate = true
        findViewById<SyntaxHighlighter>(R.id.templateCodeText).textSize = value.toFloat()
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText).textSize = value.toFloat()
    }

    /**
     * The handle's touch listener returns true so that the handle keeps the gesture. Moves and
     * release are then handled in dispatchTouchEvent, which still sees the events after the finger
     * leaves the handle.
     */
    private fun setupClickListeners() {
        findViewById<ImageView>(R.id.dragCursor).apply {
            setOnTouchListener { _, motionEvent ->
                if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                    cursorDragging = true
                    startCursorDrag(motionEvent)
                }

                return@setOnTouchListener true
            }
        }

        // The undo button steps the history back through showNextSolution, and the redo button
        // steps it forward through showPreviousSolution.
        findViewById<ImageView>(R.id.undo).setOnClickListener {
            showNextSolution()
        }

        findViewById<ImageView>(R.id.redo).setOnClickListener {
            showPreviousSolution()
        }

        findViewById<ImageView>(R.id.moveLeft).setOnClickListener {
            moveCursorLeft()
        }

        findViewById<ImageView>(R.id.moveRight).setOnClickListener {
            moveCursorRight()
        }

        // The shift button inserts four spaces at the cursor; like every insert, this fires the
        // text watcher, so checking, highlighting and history run.
        findViewById<ImageView>(R.id.shift).setOnClickListener {
            insertIndent()
        }

        findViewById<ImageView>(R.id.semicolon).setOnClickListener {
            insertSemicolon()
        }
    }

    private fun setupListeners() {
        findViewById<FloatingActionButton>(R.id.editCodeFab).setOnClickListener {
            applyEditModeLayout()
        }
        val statusBar = getStatusBarHeight()
        val navigationBar = getNavigationBarHeight()
        // The keyboard counts as open when the hidden part of the window is taller than 120dp
        findViewById<CoordinatorLayout>(R.id.rootLayout).viewTreeObserver.addOnGlobalLayoutListener {
            // Window height not covered by the root layout, minus the status bar. Example:
            // rootView 2000px, root layout 1100px, status bar 60px gives 840px; in portrait, minus
            // a 120px navigation bar, that is 720px, which at density 3 is 240dp, so the keyboard
            // counts as open.
            val viewHeight = findViewById<CoordinatorLayout>(R.id.rootLayout).rootView.height
                .minus(findViewById<CoordinatorLayout>(R.id.rootLayout).height).minus(statusBar)

            // In landscape the navigation bar height is not subtracted.
            val keyboardHeight =
                if (isOrientationPortrait()) {
                    viewHeight.minus(navigationBar)
                } else {
                    viewHeight
                }

            if (pixelsToDp(keyboardHeight) > 120) {
                // On the first layout with the keyboard open, the titles are hidden, the toolbar
                // is pinned and the pane heights are split. Later layouts while it stays open only
                // split the heights again, because the root height may have changed.
                if (!keyboardOpen) {
                    keyboardOpen = true
                    editMode = true
                    findViewById<TextView>(R.id.templateTitle).gone()
                    findViewById<TextView>(R.id.yourCodeTitle).gone()
                    findViewById<Toolbar>(R.id.toolbar).disableScrollFlags()
                    layoutBackgrounds()
                } else {
                    layoutBackgrounds()
                }
            } else {
                // When the keyboard closes, the titles and toolbar scrolling come back and
                // applyReadModeLayout leaves edit mode.
                if (keyboardOpen) {
                    keyboardOpen = false
                    findViewById<TextView>(R.id.templateTitle).visible()
                    findViewById<TextView>(R.id.yourCodeTitle).visible()
                    findViewById<Toolbar>(R.id.toolbar).enableScrollFlags()
                    applyReadModeLayout()
                }
            }
        }
    }

    /**
     * The template editor is set up before the solution editor.
     */
    private fun setupTextViews() {
        setupTemplateEditor()
        setupSolutionEditor()
    }

    /**
     * Makes the template display-only: it is not focusable in touch mode, paste is disabled and
     * the selection menu is suppressed, so the user cannot edit or copy it.
     */
    private fun setupTemplateEditor() {
        findViewById<SyntaxHighlighter>(R.id.templateCodeText).startHighlighting()
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText).removeAutoIndent()
        findViewById<LineCountLayout>(R.id.templateLineCount)
            .attachEditText(findViewById(R.id.templateCodeText))
        findViewById<SyntaxHighlighter>(R.id.templateCodeText).apply {
            isFocusableInTouchMode = false
            clearFocus()
        }
        findViewById<SyntaxHighlighter>(R.id.templateCodeText).disablePaste = true
        // Suppresses the text selection action mode
        findViewById<SyntaxHighlighter>(R.id.templateCodeText)
            .setCustomSelectionActionModeCallback(
                object : ActionMode.Callback {
                    // Returning false from onCreateActionMode cancels the action mode before any
                    // menu is shown.
                    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

                    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

                    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false

                    override fun onDestroyActionMode(mode: ActionMode?) {
                    }
                },
            )
    }

    private fun getSolutionCursorPosition() = findViewById<SyntaxHighlighter>(R.id.solutionCodeText).selectionStart

    /**
     * Returns -1 when the text has no selection; otherwise it returns the layout line that holds
     * the selection start.
     */
    private fun getCursorLineIndex(solutionTextView: EditText): Int {
        val position = Selection.getSelectionStart(solutionTextView.text)
        return if (position != -1) {
            solutionTextView.layout.getLineForOffset(position)
        } else {
            -1
        }
    }

    /**
     * Horizontal pixel offset of the cursor inside the editor's layout, taken from
     * getPrimaryHorizontal at the selection start.
     */
    private fun getCursorX(): Float {
        val position = findViewById<SyntaxHighlighter>(R.id.solutionCodeText).selectionStart
        return findViewById<SyntaxHighlighter>(R.id.solutionCodeText).layout.getPrimaryHorizontal(position)
    }

    /**
     * Moves one character; at the start or end of the text, setSolutionCursor rejects the new
     * offset and the cursor stays where it is.
     */
    private fun moveCursorLeft() {
        val cursor = getSolutionCursorPosition() - 1
        setSolutionCursor(cursor)
    }

    private fun moveCursorRight() {
        val cursor = getSolutionCursorPosition() + 1
        setSolutionCursor(cursor)
    }

    /**
     * Selection.moveUp and moveDown use the layout to keep roughly the same horizontal position on
     * the neighbouring line.
     */
    private fun moveCursorUp() {
        Selection.moveUp(findViewById<SyntaxHighlighter>(R.id.solutionCodeText).text, findViewById<SyntaxHighlighter>(R.id.solutionCodeText).layout)
    }

    private fun moveCursorDown() {
        Selection.moveDown(findViewById<SyntaxHighlighter>(R.id.solutionCodeText).text, findViewById<SyntaxHighlighter>(R.id.solutionCodeText).layout)
    }

    /**
     * Top of the cursor's line: the baseline plus the ascent, which is negative. Example: baseline
     * 48 and ascent -38 give 10.
     */
    private fun getCursorY(): Float {
        val position = findViewById<SyntaxHighlighter>(R.id.solutionCodeText).selectionStart
        val layout = findViewById<SyntaxHighlighter>(R.id.solutionCodeText).layout
        val line = layout.getLineForOffset(position)
        return (layout.getLineBaseline(line) + layout.getLineAscent(line)).toFloat()
    }

    /**
     * Accepts offsets from 0 to the text length inclusive and ignores any other value without an
     * error.
     */
    private fun setSolutionCursor(cursor: Int) {
        if (cursor >= 0 && cursor <= findViewById<SyntaxHighlighter>(R.id.solutionCodeText).text!!.length) {
            findViewById<SyntaxHighlighter>(R.id.solutionCodeText).setSelection(cursor)
        }
    }

    /**
     * Inserts at the selection start without removing any selected text; the insert fires the text
     * watcher.
     */
    private fun insertSemicolon() {
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText).text!!.insert(
            findViewById<SyntaxHighlighter>(R.id.solutionCodeText).selectionStart,
            ";",
        )
    }

    private fun insertIndent() {
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText).text!!.insert(
            findViewById<SyntaxHighlighter>(R.id.solutionCodeText).selectionStart,
            "    ",
        )
    }

    /**
     * Collapses runs of spaces into one, trims the whole text, splits on CRLF or LF, trims each
     * line and joins the lines with LF. Example: "  a  =  1 \r\n   b" becomes "a = 1\nb". Tabs are
     * not collapsed.
     */
    private fun normalizeCode(solution: String): String {
        val result = StringBuilder()
        val normalizedSolution = solution.replace(" +".toRegex(), " ").trim()
        val lines = normalizedSolution.split("\\r\\n|\\n".toRegex())
        lines.forEachIndexed { i, line ->
            result.append(line.trim())
            if (i < lines.size - 1) result.append("\n")
        }

        return result.toString()
    }

    /**
     * An exact normalized match hands the task to the presenter for validation. Otherwise the
     * background shows as correct when the normalized solution occurs anywhere in the normalized
     * template, and as an error when it does not. An empty solution is contained in any template,
     * so it shows as correct.
     */
    private fun checkSolution(solution: String) {
        val templateFile = normalizeCode(findViewById<SyntaxHighlighter>(R.id.templateCodeText).text.toString())
        val userTask = normalizeCode(solution)
        if (templateFile == userTask) {
            presenter.validateTask(task)
        } else {
            if (templateFile.contains(userTask)) {
                showCorrectBackground()
            } else {
                showErrorBackground()
            }
        }
    }

    /**
     * Keeps the cursor offset and pulls it back by one when it is at the end of the text. If the
     * history returns the text already shown, it steps back once more so that the button visibly
     * changes something. The flag is set before setText, so the watcher does not record this text
     * again.
     */
    private fun showNextSolution() {
        if (solutionHelper.hasBack()) {
            val pos = getSolutionCursorPosition().let { if (it == findViewById<SyntaxHighlighter>(R.id.solutionCodeText).text!!.length) it - 1 else it }
            var nextSolution = solutionHelper.goBack()
            if (nextSolution == findViewById<SyntaxHighlighter>(R.id.solutionCodeText).text.toString() &&
                solutionHelper.hasBack()
            ) {
                nextSolution = solutionHelper.goBack()
            }
            programmaticChange = true
            findViewById<SyntaxHighlighter>(R.id.solutionCodeText).setText(nextSolution)
            findViewById<SyntaxHighlighter>(R.id.solutionCodeText).highlightVisibleLines()
            setSolutionCursor(pos)
        }
    }

    /**
     * The forward step of the history, mirroring showNextSolution; a cursor at the end of the text
     * is pushed one further, which setSolutionCursor accepts only if the new text is longer.
     */
    private fun showPreviousSolution() {
        if (solutionHelper.hasForward()) {
            val pos = getSolutionCursorPosition().let { if (it == findViewById<SyntaxHighlighter>(R.id.solutionCodeText).text!!.length) it + 1 else it }
            var previousSolution = solutionHelper.goForward()
            if (previousSolution == findViewById<SyntaxHighlighter>(R.id.solutionCodeText).text.toString() &&
                solutionHelper.hasForward()
            ) {
                previousSolution = solutionHelper.goForward()
            }
            programmaticChange = true
            findViewById<SyntaxHighlighter>(R.id.solutionCodeText).setText(previousSolution)
            setSolutionCursor(pos)
        }
    }

    /**
     * The solution editor also starts out unfocusable and without paste; applyEditModeLayout later
     * makes it focusable.
     */
    private fun setupSolutionEditor() {
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText)
            .apply {
                startHighlighting()
                removeAutoIndent()
            }

        findViewById<LineCountLayout>(R.id.solutionLineCount)
            .attachEditText(findViewById(R.id.solutionCodeText))

        findViewById<SyntaxHighlighter>(R.id.solutionCodeText).apply {
            isFocusableInTouchMode = false
            disablePaste = true
            clearFocus()
        }

        // On every change the watcher checks the solution, redraws the highlight bars and records
        // the text unless undo or redo set it. It then clears the flag, so only the change made by
        // that setText is skipped.
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText).addTextChanged {
            checkSolution(it)
            highlightTemplateDiffLines(it)
            if (!programmaticChange) {
                solutionHelper.visit(it)
            }
            programmaticChange = false
        }

        // A click while the cursor is hidden, which means read mode, enters edit mode; clicks in
        // edit mode do nothing more here.
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText)
            .setOnClickListener {
                if (!findViewById<SyntaxHighlighter>(R.id.solutionCodeText).isCursorVisible) {
                    applyEditModeLayout()
                }
            }
        // Suppresses the text selection action mode
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText)
            .setCustomSelectionActionModeCallback(
                object : ActionMode.Callback {
                    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

                    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

                    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false

                    override fun onDestroyActionMode(mode: ActionMode?) {
                    }
                },
            )
    }

    /**
     * Swaps the bookmark icon in the inflated toolbar menu; setBookmarkInactive restores the plain
     * icon.
     */
    override fun setBookmarkActive() {
        findViewById<Toolbar>(R.id.toolbar)
            .let {
                it.menu
                    .findItem(R.id.addBookmark)
                    .icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark_added)
            }
    }

    private fun showCorrectBackground() {
        findViewById<NestedScrollView>(R.id.solutionBackground)
            .background = ContextCompat.getDrawable(this, R.drawable.bg_typing_content)
    }

    private fun showErrorBackground() {
        findViewById<NestedScrollView>(R.id.solutionBackground)
            .background = ContextCompat.getDrawable(this, R.drawable.bg_typing_content_error)
    }

    /**
     * Sizes the stub to one line height, places it at the cursor's layout coordinates, records the
     * touch start and the character width, then shows the stub and hides the real cursor for the
     * rest of the drag.
     */
    private fun startCursorDrag(motionEvent: MotionEvent) {
        findViewById<ImageView>(R.id.cursorStub).apply {
            layoutParams.apply {
                height = this@TaskTypingActivity.findViewById<SyntaxHighlighter>(R.id.solutionCodeText).lineHeight
            }.also {
                layoutParams = it
            }
        }
        findViewById<ImageView>(R.id.cursorStub).apply {
            cursorX = getCursorX()
            cursorY = getCursorY()
            y = cursorY
            x = cursorX
        }
        touchStartX = motionEvent.rawX.toInt()
        touchStartY = motionEvent.rawY.toInt()
        charWidth = findViewById<SyntaxHighlighter>(R.id.solutionCodeText).paint.measureText("w").roundToInt()
        findViewById<ImageView>(R.id.cursorStub).visible()
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText).isCursorVisible = false
    }

    /**
     * When the solution matches so far, both bars get the highlight colour. When it does not, the
     * template bar gets the error colour and the solution bar, called with userSolution true,
     * becomes transparent.
     */
    private fun setCursorHighlight(
        cursorHighlighterView: View,
        correctSolution: Boolean,
        userSolution: Boolean,
    ) {
        if (correctSolution) {
            cursorHighlighterView.setBackgroundColor(ContextCompat.getColor(this, R.color.task_typing_highlighter))
        } else if (userSolution) {
            cursorHighlighterView.setBackgroundColor(Color.TRANSPARENT)
        } else {
            cursorHighlighterView.setBackgroundColor(ContextCompat.getColor(this, R.color.task_typing_highlighter_error))
        }
    }

    /**
     * Returns early until the template has a layout, which is why loadTemplateWhenLaidOut defers
     * the restored redraw. Template lines only get their spaces collapsed, while the solution is
     * also trimmed as a whole before splitting.
     */
    private fun highlightTemplateDiffLines(solution: String) {
        if (findViewById<SyntaxHighlighter>(R.id.templateCodeText).layout == null) return

        findViewById<View>(R.id.highlighterTemplate).visible()
        findViewById<View>(R.id.highlighterSolution).visible()

        val taskChars = findViewById<SyntaxHighlighter>(R.id.templateCodeText).text.toString().replace(" +".toRegex(), " ").split("\\r\\n|\\n".toRegex())
        val solutionChars = solution.replace(" +".toRegex(), " ").trim().split("\\r\\n|\\n".toRegex())
        // Runs after a font change: it re-sizes the bar to the template line height and measures
        // the character width again.
        if (needsMetricsUpdate) {
            findViewById<View>(R.id.highlighterTemplate).apply {
                layoutParams = layoutParams.apply {
                    height = this@TaskTypingActivity.findViewById<SyntaxHighlighter>(R.id.templateCodeText).lineHeight
                }
            }
            charWidth = findViewById<SyntaxHighlighter>(R.id.solutionCodeText).paint.measureText("w").roundToInt()
            needsMetricsUpdate = false
        }
        var correctSolution = false
        var firstIncorrectLineIndex = -1

        val solutionLineNum = solutionChars.size
        if (solutionLineNum <= taskChars.size) {
            var i = 0
            while (i < solutionLineNum) {
                val solutionLine = solutionChars[i].trim()
                val taskLine = taskChars[i].trim()
                if (i < solutionLineNum - 1) {
                    if (taskLine != solutionLine) {
                        firstIncorrectLineIndex = i
                        break
                    }
                } else {
                    if (!taskLine.contains(solutionLine)) {
                        firstIncorrectLineIndex = i
                        break
                    }
                }
                i++
            }
            if (firstIncorrectLineIndex == -1) correctSolution = true
        }

        setCursorHighlight(findViewById(R.id.highlighterTemplate), correctSolution, false)
        setCursorHighlight(findViewById(R.id.highlighterSolution), correctSolution, true)

        // With no mismatch the bar sits on the last solution line. Its y is line height times
        // index, for example 40px times 3 gives 120.
        if (firstIncorrectLineIndex == -1) firstIncorrectLineIndex = solutionLineNum - 1
        findViewById<View>(R.id.highlighterTemplate).y = (findViewById<SyntaxHighlighter>(R.id.templateCodeText).lineHeight * firstIncorrectLineIndex).toFloat()
        findViewById<View>(R.id.highlighterSolution).y = findViewById<View>(R.id.highlighterTemplate).y

        // Rough pixel ends of the template and solution lines, found by multiplying their lengths
        // by charWidth.
        val minX =
            if (firstIncorrectLineIndex >= 0 && firstIncorrectLineIndex < taskChars.size) {
                taskChars[firstIncorrectLineIndex].length * charWidth
            } else {
                0
            }
        val maxX = if (firstIncorrectLineIndex >= 0 && firstIncorrectLineIndex < solutionChars.size) (solutionChars[firstIncorrectLineIndex].length) * charWidth else 0

        // If the solution line ends within the left half of the template, scrolling resets to 0;
        // if the template line ends beyond the visible window, the end of the solution line is
        // centred. Example: width 800, charWidth 20, 30 solution chars give maxX 600 and 45
        // template chars give minX 900; since 0 + 800 <= 900, scrollX becomes 600 - 400 = 200.
        if (maxX < findViewById<SyntaxHighlighter>(R.id.templateCodeText).width / 2) {
            findViewById<SyntaxHighlighter>(R.id.templateCodeText).scrollX = 0
        } else if (findViewById<SyntaxHighlighter>(R.id.templateCodeText).scrollX + findViewById<SyntaxHighlighter>(R.id.templateCodeText).width <= minX) {
            findViewById<SyntaxHighlighter>(R.id.templateCodeText).scrollX = maxX - findViewById<SyntaxHighlighter>(R.id.templateCodeText).width / 2
        }
        findViewById<View>(R.id.highlighterSolution).y = findViewById<View>(R.id.highlighterTemplate).y

        // Both branches set scrollY to bar y minus half the pane height plus half the bar height.
        // Example: pane 600, bar 40, y 800 gives 520. Between the two thresholds the scroll is
        // left as it is.
        if (findViewById<View>(R.id.highlighterTemplate).y >
            findViewById<NestedScrollView>(R.id.templateBackground).scrollY +
            (findViewById<NestedScrollView>(R.id.templateBackground).height / 2)
        ) {
            findViewById<NestedScrollView>(R.id.templateBackground).scrollY =
                findViewById<NestedScrollView>(R.id.templateBackground).scrollY +
                (
                    findViewById<View>(R.id.highlighterTemplate).y.toInt() -
                        (
                            findViewById<NestedScrollView>(R.id.templateBackground).scrollY +
                                (findViewById<NestedScrollView>(R.id.templateBackground).height / 2) -
                                (findViewById<View>(R.id.highlighterTemplate).height / 2)
                            )
                    )
        } else if (findViewById<View>(R.id.highlighterTemplate).y <
            findViewById<NestedScrollView>(R.id.templateBackground).scrollY +
            (findViewById<NestedScrollView>(R.id.templateBackground).height / 2) -
            findViewById<View>(R.id.highlighterTemplate).height / 2
        ) {
            findViewById<NestedScrollView>(R.id.templateBackground).scrollY =
                findViewById<NestedScrollView>(R.id.templateBackground).scrollY -
                (
                    findViewById<NestedScrollView>(R.id.templateBackground).scrollY +
                        (findViewById<NestedScrollView>(R.id.templateBackground).height / 2) -
                        (findViewById<View>(R.id.highlighterTemplate).height / 2) -
                        findViewById<View>(R.id.highlighterTemplate).y.toInt()
                    )
        }
        // The solution pane copies the template pane's scroll and bar height so the two bars stay
        // level.
        findViewById<NestedScrollView>(R.id.solutionBackground).scrollY = findViewById<NestedScrollView>(R.id.templateBackground).scrollY
        findViewById<View>(R.id.highlighterSolution).apply {
            layoutParams = layoutParams.apply {
                height = this@TaskTypingActivity.findViewById<View>(R.id.highlighterTemplate).layoutParams.height
            }
        }
    }

    /**
     * Available height is the root height minus the control panel, twice the outer margin and the
     * top margin of the solution container. A template shorter than half of it keeps its height
     * and the solution gets the rest; otherwise each pane gets half. Example: 1000 available with
     * a 300px template gives the solution 700, while a 700px template makes both 500.
     */
    private fun layoutBackgrounds() {
        val templateLayoutParam: ViewGroup.LayoutParams = findViewById<NestedScrollView>(R.id.templateBackground).layoutParams
        val solutionLayoutParam: ViewGroup.LayoutParams = findViewById<NestedScrollView>(R.id.solutionBackground).layoutParams
        val layoutHeight: Float = (
            findViewById<CoordinatorLayout>(R.id.rootLayout).height
                .minus(findViewById<LinearLayout>(R.id.controlPanelCont).height)
                .toFloat() -
                resources.getDimension(R.dimen.task_typing_margin) * 2
            ) -
            resources.getDimension(R.dimen.task_typing_your_code_container_margin_top)
        val templateBackgroundHeight =
            findViewById<NestedScrollView>(R.id.templateBackground)
                .height

        if (templateBackgroundHeight < (layoutHeight / 2).toInt()) {
            solutionLayoutParam.height =
                (layoutHeight - findViewById<NestedScrollView>(R.id.templateBackground).height).toInt()
        } else {
            templateLayoutParam.height = (layoutHeight / 2).toInt()
            findViewById<NestedScrollView>(R.id.templateBackground).layoutParams = templateLayoutParam
            solutionLayoutParam.height = (layoutHeight / 2).toInt()
        }
        findViewById<NestedScrollView>(R.id.solutionBackground).layoutParams = solutionLayoutParam
    }

    /**
     * The listeners and editors are set up before the window size is read and the content event is
     * logged with the task id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_typing)

        setupToolbar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<TextView>(R.id.toolbarTitle).apply { text = getString(R.string.toolbar_task_typing) }

        setupClickListeners()
        setupTextViews()
        setupListeners()
        initWindowSize()
        eventTracker.logContentTypeEvent("task_typing", task.id)
    }

    /**
     * Returns an extension lambda that the Intent applies to itself, adding the discussion as an
     * extra.
     */
    private fun discussionIntentSetup(discussion: Discussion): Intent.() -> Unit = {
        putExtra("extra.DISCUSSION", discussion)
    }

    /**
     * Does nothing until the presenter has delivered a discussion.
     */
    private fun openDiscussion() {
        discussion?.apply {
            Intent(this@TaskTypingActivity, DiscussionsActivity::class.java)
                .apply(discussionIntentSetup(this))
                .also { startActivity(it, null) }
        }
    }

    /**
     * Filled once from onCreate; its width sets the auto-scroll step, for example 1080px times
     * 0.05 divided by 2 gives 27px per move event.
     */
    private val screenSize = Point()

    private fun initWindowSize() {
        windowManager.defaultDisplay.getSize(screenSize)
    }

    // Drags the cursor stub with the finger and places the real cursor where it is released
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (cursorDragging) {
                    // Positive cursorShift means the stub was dragged up. A shift of more than a
                    // third of a line counts even when it rounds to zero lines.
                    val cursorShift = cursorY - findViewById<ImageView>(R.id.cursorStub).y
                    var lineShift = (cursorShift / findViewById<SyntaxHighlighter>(R.id.solutionCodeText).lineHeight).roundToInt()
                    if (lineShift != 0 || cursorShift > findViewById<SyntaxHighlighter>(R.id.solutionCodeText).lineHeight / 3) {
                        if (lineShift > 0 || (cursorShift > findViewById<SyntaxHighlighter>(R.id.solutionCodeText).lineHeight / 3)) {
                            lineShift = ((cursorShift - findViewById<SyntaxHighlighter>(R.id.solutionCodeText).lineHeight / 3) / findViewById<SyntaxHighlighter>(R.id.solutionCodeText).lineHeight).roundToInt()
                            for (i in 0 until lineShift) {
                                moveCursorUp()
                            }
                            cursorY = getCursorY()
                        } else if (lineShift < 0) {
                            var i = lineShift
                            while (i < 0) {
                                moveCursorDown()
                                i++
                            }
                            cursorY = getCursorY()
                        }
                    }
                    // The column is the stub's x divided by charWidth, added to the line start.
                    // Past the line end, the cursor goes to the end, or one before it when that
                    // end is a newline and not the end of the text. Example: start 40, end 52, x
                    // 300, charWidth 20 give 55, which is more than 52, so the cursor goes to 51.
                    val charShift = (findViewById<ImageView>(R.id.cursorStub).x / charWidth).roundToInt()
                    val currentLine = getCursorLineIndex(findViewById(R.id.solutionCodeText))
                    val startLineChar = findViewById<SyntaxHighlighter>(R.id.solutionCodeText).layout.getLineStart(currentLine)
                    val endLineChar = findViewById<SyntaxHighlighter>(R.id.solutionCodeText).layout.getLineEnd(currentLine)
                    if (startLineChar + charShift > endLineChar) {
                        setSolutionCursor(if (findViewById<SyntaxHighlighter>(R.id.solutionCodeText).text!!.length == endLineChar) endLineChar else endLineChar - 1)
                    } else {
                        setSolutionCursor(startLineChar + charShift)
                    }
                    cursorX = getCursorX()
                    findViewById<ImageView>(R.id.cursorStub).gone()
                    findViewById<SyntaxHighlighter>(R.id.solutionCodeText).isCursorVisible = true
                }
                cursorDragging = false
            }

            MotionEvent.ACTION_MOVE -> {
                if (cursorDragging) {
                    val currentX = event.rawX
                    val currentY = event.rawY
                    // The stub moves twice as far as the finger. Because dx is start minus
                    // current, a finger moving right 10px moves the stub right 20px. x is clamped
                    // between 0 and the editor width minus the stub width.
                    val dx = touchStartX - currentX
                    if (dx.toInt() != 0) {
                        findViewById<ImageView>(R.id.cursorStub).x = findViewById<ImageView>(R.id.cursorStub).x - (2 * dx)
                        if (findViewById<ImageView>(R.id.cursorStub).x < 0f) {
                            findViewById<ImageView>(R.id.cursorStub).x = 0f
                        } else if (findViewById<ImageView>(R.id.cursorStub).x >= findViewById<SyntaxHighlighter>(R.id.solutionCodeText).width - findViewById<ImageView>(R.id.cursorStub).width) {
                            findViewById<ImageView>(R.id.cursorStub).x = (findViewById<SyntaxHighlighter>(R.id.solutionCodeText).width - findViewById<ImageView>(R.id.cursorStub).width).toFloat()
                        }
                        touchStartX = currentX.toInt()
                    }
                    val dy = (touchStartY - currentY).roundToInt()
                    if (dy != 0) {
                        // y is kept inside the visible part of the solution pane. When the content
                        // is shorter than the pane and the pane is not scrolled, the bottom bound
                        // is the editor's own height.
                        findViewById<ImageView>(R.id.cursorStub).y = findViewById<ImageView>(R.id.cursorStub).y - (2 * dy)
                        if (findViewById<ImageView>(R.id.cursorStub).y - findViewById<NestedScrollView>(R.id.solutionBackground).scrollY < 0) {
                            findViewById<ImageView>(R.id.cursorStub).y = 0f + findViewById<NestedScrollView>(R.id.solutionBackground).scrollY
                        } else if (findViewById<SyntaxHighlighter>(R.id.solutionCodeText).height < findViewById<NestedScrollView>(R.id.solutionBackground).height &&
                            findViewById<ImageView>(R.id.cursorStub).y + findViewById<ImageView>(R.id.cursorStub).height >
                            findViewById<SyntaxHighlighter>(R.id.solutionCodeText).height &&
                            findViewById<NestedScrollView>(R.id.solutionBackground).scrollY == 0
                        ) {
                            findViewById<ImageView>(R.id.cursorStub).y = findViewById<SyntaxHighlighter>(R.id.solutionCodeText).height.toFloat() - findViewById<ImageView>(R.id.cursorStub).height
                        } else if (findViewById<ImageView>(R.id.cursorStub).y >= findViewById<NestedScrollView>(R.id.solutionBackground).height + findViewById<NestedScrollView>(R.id.solutionBackground).scrollY - findViewById<ImageView>(R.id.cursorStub).height) {
                            findViewById<ImageView>(R.id.cursorStub).y = (findViewById<NestedScrollView>(R.id.solutionBackground).height + findViewById<NestedScrollView>(R.id.solutionBackground).scrollY - findViewById<ImageView>(R.id.cursorStub).height).toFloat()
                        }
                        touchStartY = currentY.toInt()
                    }
                    val autoScrollDistance = (screenSize.x * 0.05 / 2).roundToInt()
                    // When the stub reaches the pane's bottom edge and the pane can scroll
                    // further, the stub and the pane move together by one step per move event, and
                    // the same happens at the top; the stub image shows the scroll direction.
                    if ((findViewById<ImageView>(R.id.cursorStub).y + findViewById<ImageView>(R.id.cursorStub).height) - findViewById<NestedScrollView>(R.id.solutionBackground).scrollY >= findViewById<NestedScrollView>(R.id.solutionBackground).height &&
                        findViewById<NestedScrollView>(R.id.solutionBackground).canScrollVertically(1)
                    ) {
                        findViewById<ImageView>(R.id.cursorStub).y = findViewById<ImageView>(R.id.cursorStub).y + autoScrollDistance
                        findViewById<NestedScrollView>(R.id.solutionBackground).scrollY = findViewById<NestedScrollView>(R.id.solutionBackground).scrollY + autoScrollDistance
                        findViewById<ImageView>(R.id.cursorStub).setImageDrawable(arrowDownDrawable)
                    } else if (findViewById<ImageView>(R.id.cursorStub).y - findViewById<NestedScrollView>(R.id.solutionBackground).scrollY <= 0f && findViewById<NestedScrollView>(R.id.solutionBackground).scrollY > 0) {
                        findViewById<ImageView>(R.id.cursorStub).y = findViewById<ImageView>(R.id.cursorStub).y - autoScrollDistance
                        findViewById<NestedScrollView>(R.id.solutionBackground).scrollY = findViewById<NestedScrollView>(R.id.solutionBackground).scrollY - autoScrollDistance
                        findViewById<ImageView>(R.id.cursorStub).setImageDrawable(arrowUpDrawable)
                    } else {
                        findViewById<ImageView>(R.id.cursorStub).setImageDrawable(cursorDrawable)
                    }
                }
            }
        }

        // Any IllegalArgumentException thrown while the event is dispatched is swallowed, and the
        // event is reported as handled.
        return try {
            super.dispatchTouchEvent(event)
        } catch (argEx: IllegalArgumentException) {
            true
        }
    }

    /**
     * Reopens the font panel after recreation here, because setFontMenuVisible needs the inflated
     * menu items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_task_typing, menu)
        if (fontSizeVisible) showFontSizePanel()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * Both snackbar methods do nothing when the root view is missing.
     */
    override fun showBookmarkAddedToast() {
        getRootView()
            ?.apply {
                val message = getString(R.string.bookmark_task_added)
                showSuccessSnackbar(message)
            }
    }

    override fun showBookmarkRemovedToast() {
        getRootView()
            ?.apply {
                val message = getString(R.string.bookmark_task_removed)
                showErrorSnackbar(message)
            }
    }

    override fun showAchievements(
        achievements: List<Achievement>,
        profileId: Int,
    ) {
        // Each achievement the list view reports back is passed to the presenter through
        // setAchievementReported.
        AchievementsListView(
            this,
            findViewById(R.id.achievementContainer),
            profileId,
        ) { presenter.setAchievementReported(it) }
            .showAchievements(achievements)
    }

    /**
     * Continuing from the dialog asks the presenter for achievements; hookCongratulationsCallback
     * sets the same listener again on a dialog the fragment manager restores.
     */
    override fun showRewardDarkMatter(rewardDarkMatter: Int) {
        CongratulationsDialog
            .newInstance(
                -1,
                -1.0,
                rewardDarkMatter,
                getString(R.string.congratulations_title_typing),
            ).apply {
                show(supportFragmentManager, CongratulationsDialog::class.java.name)
                setOnContinueListener {
                    presenter.getAchievements()
                }
            }
    }

    /**
     * Back first closes an open font panel; only without a panel does it leave the screen.
     */
    override fun onBackPressed() {
        handleBack()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->
                onBackPressed()
            // Bookmarking needs a loaded discussion and uses the task key together with the
            // discussion id.
            R.id.addBookmark -> discussion?.let { presenter.updateBookmarkStatus(task.key, it.id) }
            R.id.applyFontSize -> dismissFontPanel()
            R.id.more -> showMoreMenu()
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        presenter.getBookmarkStatus(task.key)
        presenter.loadDarkMatter()
        // isReady holds the NEED_LOAD flag restored from the bundle: when it is set, task info is
        // fetched again once; otherwise the screen is rebuilt from the restored fields.
        if (isReady) {
            isReady = false
            presenter.getTaskInfo(task)
        } else {
            loadTemplateWhenLaidOut()
        }
    }

    /**
     * Sends a local broadcast with action "action.TASK_CHANGED"; nothing else happens here.
     */
    override fun hideLoading() {
        Intent().apply {
            action = "action.TASK_CHANGED"
        }.also {
            LocalBroadcastManager.getInstance(this).sendBroadcast(it)
        }
    }

    override fun showTask(task: Task) {
        this.task = task
    }

    override fun showTaskTemplate(taskTemplate: TaskTemplate) {
        this.taskTemplate = taskTemplate
        // Only the first task file is shown; its content is decoded with decodeBase64 before being
        // set into the template editor.
        taskTemplate.taskFiles[0].let {
            val text = it.content.decodeBase64()
            findViewById<SyntaxHighlighter>(R.id.templateCodeText).setText(text)
            templateChars = text.toCharArray()
        }
    }

    override fun showDiscussion(discussion: Discussion) {
        this.discussion = discussion
    }

    override fun setBookmarkInactive() {
        findViewById<Toolbar>(R.id.toolbar)
            .menu
            .findItem(R.id.addBookmark)
            .icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark)
    }

    override fun getRootView(): View? = findViewById<CoordinatorLayout>(R.id.rootLayout)

    /**
     * On a fresh start only the task comes from the intent. On a restore, the dialog callbacks are
     * hooked again and every saved field is read back; a missing NEED_LOAD key reads as false.
     */
    override fun onViewStateRestored(savedViewState: Bundle?) {
        if (savedViewState == null) {
            intent.extras?.apply {
                task = getParcelableNotNull("extra.TASK")
            }
        } else {
            removeAchievementDialog()
            hookRatingCallback()
            hookCongratulationsCallback()
            task = savedViewState.getParcelableNotNull("extra.TASK")
            discussion = savedViewState.getParcelable<Discussion>("extra.DISCUSSION")
            taskTemplate = savedViewState.getParcelable<TaskTemplate>("extra.TASK_TEMPLATE")
            editMode = savedViewState.getBoolean("extra.IS_RESTORE_EDIT_MODE")
            restoredSolution = savedViewState.getString("extra.USER_SOLUTION_RESTORE")
            isReady = savedViewState.getBoolean("extra.NEED_LOAD")
            fontSizeVisible = savedViewState.getBoolean("extra.SHOW_FONT_SIZE_VIEW")
        }
    }

    /**
     * NEED_LOAD is written only when the discussion or the template is still missing, so a restore
     * reloads only incomplete data.
     */
    override val viewState: Bundle get() {
        val bundle = Bundle()
        bundle.putParcelable("extra.TASK", task)
        bundle.putParcelable("extra.TASK_TEMPLATE", taskTemplate)
        bundle.putParcelable("extra.DISCUSSION", discussion)
        bundle.putBoolean("extra.IS_RESTORE_EDIT_MODE", editMode)
        bundle.putString("extra.USER_SOLUTION_RESTORE", findViewById<SyntaxHighlighter>(R.id.solutionCodeText).text.toString())
        bundle.putBoolean("extra.SHOW_FONT_SIZE_VIEW", fontSizeVisible)
        if (discussion == null || taskTemplate == null) {
            bundle.putBoolean("extra.NEED_LOAD", true)
        }
        return bundle
    }

    /**
     * Hides the button and toolbar, shows the key panel, and makes the solution editor focusable,
     * focused and showing the keyboard.
     */
    private fun applyEditModeLayout() {
        findViewById<FloatingActionButton>(R.id.editCodeFab).gone()
        findViewById<Toolbar>(R.id.toolbar).gone()
        findViewById<RelativeLayout>(R.id.keyboardPanelRootView).visible()
        editMode = true
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText).isCursorVisible = true
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText).apply {
            setFocusableInTouchMode(true)
            requestFocus()
        }
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText).showKeyboard()
    }

    /**
     * Resets both panes to wrap content, takes focus from the editor, hides its cursor and hides
     * both highlight bars.
     */
    private fun applyReadModeLayout() {
        findViewById<FloatingActionButton>(R.id.editCodeFab).visible()
        findViewById<Toolbar>(R.id.toolbar).visible()
        findViewById<RelativeLayout>(R.id.keyboardPanelRootView).gone()
        editMode = false
        findViewById<NestedScrollView>(R.id.templateBackground).layoutParams.apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        findViewById<NestedScrollView>(R.id.solutionBackground).layoutParams.apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        findViewById<SyntaxHighlighter>(R.id.solutionCodeText).apply {
            isCursorVisible = false
            setFocusableInTouchMode(false)
            clearFocus()
        }
        findViewById<View>(R.id.highlighterTemplate).gone()
        findViewById<View>(R.id.highlighterSolution).gone()
    }

    /**
     * Reapplies edit mode and the saved template, then registers a one-shot layout listener that
     * redraws the restored bars once the template has a layout and removes itself after the first
     * call.
     */
    private fun loadTemplateWhenLaidOut() {
        if (editMode) applyEditModeLayout()
        taskTemplate?.apply {
            showTaskTemplate(this)
        }
        findViewById<SyntaxHighlighter>(R.id.templateCodeText).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    restoredSolution?.apply {
                        highlightTemplateDiffLines(this)
                    }
                    findViewById<SyntaxHighlighter>(R.id.templateCodeText).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            },
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        handleBack()
        return true
    }

    /**
     * While the font panel is open only its apply item shows and the toolbar stays pinned; closing
     * the panel reverses both.
     */
    private fun setFontMenuVisible(visible: Boolean) {
        findViewById<Toolbar>(R.id.toolbar)?.apply {
            menu.findItem(R.id.applyFontSize).isVisible = visible
            menu.findItem(R.id.addBookmark).isVisible = !visible
            menu.findItem(R.id.more).isVisible = !visible
            if (visible) disableScrollFlags() else enableScrollFlags()
        }
        findViewById<AppBarLayout?>(R.id.appBarLayout)?.requestLayout()
    }

    private fun showMoreMenu() {
        // Returns without a menu when the more button is not in the view hierarchy; the item ids
        // come from the companion object.
        val anchor = findViewById<View?>(R.id.more) ?: return
        PopupMenuWrapper(anchor.context, anchor).apply {
            getMenu().apply {
                add(0, MENU_FONT_SIZE, 0, getString(R.string.context_menu_font_size))
                add(0, MENU_RATING, 0, getString(R.string.context_menu_rate_task))
                add(0, MENU_DISCUSSION, 0, getString(R.string.context_menu_task_discussion))
                add(0, MENU_EXIT, 0, getString(R.string.context_menu_exit))
            }
            show()
            setMenuListener { item ->
                when (item.itemId) {
                    MENU_FONT_SIZE -> showFontSizePanel()
                    MENU_RATING -> showRatingDialog()
                    MENU_DISCUSSION -> openDiscussion()
                    MENU_EXIT -> finish()
                }
            }
        }
    }

    /**
     * Font changes apply live through showDarkMatter; the new size is committed only by the apply
     * item.
     */
    private fun showFontSizePanel() {
        fontSizeVisible = true
        setFontMenuVisible(true)

        val panel = FontSizeLayout(this)
        panel.attachTo(findViewById<Toolbar>(R.id.toolbar))
        panel.setOnFontChangeListener { size -> showDarkMatter(size) }
        panel.getCodeFontSize()
        fontSizePanel = panel
    }

    /**
     * The apply item commits the size before closing, while back only closes the panel without
     * calling commitCodeFontSize.
     */
    private fun dismissFontPanel() {
        fontSizePanel?.commitCodeFontSize()
        closeFontSizePanel()
    }

    private fun handleBack() {
        if (fontSizePanel != null) closeFontSizePanel() else super.onBackPressed()
    }

    private fun closeFontSizePanel() {
        fontSizeVisible = false
        setFontMenuVisible(false)
        fontSizePanel?.detachFrom(findViewById<Toolbar>(R.id.toolbar))
        fontSizePanel = null
    }

    private fun showRatingDialog() {
        val dialog = RatingDialog.newInstance(
            getString(R.string.dialog_rating_task_title),
            getString(R.string.dialog_rating_task_message),
        )
        dialog.setListener { rating -> sendRating(rating) }
        dialog.show(supportFragmentManager, RatingDialog::class.java.name)
    }

    /**
     * Attaches the rating listener again to a dialog the fragment manager restored after
     * recreation.
     */
    private fun hookRatingCallback() {
        val f = supportFragmentManager.findFragmentByTag(RatingDialog::class.java.name)
        if (f != null) {
            (f as RatingDialog).setListener { sendRating(it) }
        }
    }

    private fun hookCongratulationsCallback() {
        val f = supportFragmentManager.findFragmentByTag(CongratulationsDialog::class.java.name)
        if (f != null) {
            (f as CongratulationsDialog).setOnContinueListener {
                presenter.getAchievements()
            }
        }
    }

    /**
     * Ratings 1, 2, 4 and 5 send a like type for the discussion; 3 or any other value sends
     * nothing, and nothing is sent without a discussion.
     */
    private fun sendRating(rating: Int) {
        val discussion = discussion ?: return
        when (rating) {
            1 -> presenter.addDiscussionLikes(discussion.id, "AWFUL")
            2 -> presenter.addDiscussionLikes(discussion.id, "DISLIKE")
            4 -> presenter.addDiscussionLikes(discussion.id, "LIKE")
            5 -> presenter.addDiscussionLikes(discussion.id, "HOT")
        }
    }

    /**
     * Item ids for the popup built in showMoreMenu, matched again in its listener.
     */
    companion object {
        private const val MENU_FONT_SIZE = 1
        private const val MENU_RATING = 2
        private const val MENU_DISCUSSION = 3
        private const val MENU_EXIT = 4
    }
}
