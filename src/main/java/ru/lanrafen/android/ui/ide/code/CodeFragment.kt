/*
 * Hosts a code editor for one TaskFile. The file's base64 content is decoded into the codeText
 * view, and the editor is wired to lineLayout for line counting and scrolling. Each user edit is
 * recorded as a text snapshot in ScreenHistory, which undo and redo walk through. Public helpers
 * let the hosting IDEActivity type characters, move the cursor and toggle editing or read-only
 * mode. taskFile must be set by restoreViewState before onViewCreated runs setupEditor.
 * buildTaskFile and getViewState save the edited text back as trimmed, base64-encoded content.
 */
package ru.lanrafen.android.ui.ide.code

import android.os.Bundle
import android.text.Editable
import android.text.Layout
import android.text.Selection
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.hitechrush.jaxarush.R
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.fragment_code.view.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.achievements.ScreenHistory
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.domain.entity.tasks.TaskFile
import ru.lanrafen.android.domain.entity.tip.Tip
import ru.lanrafen.android.extensions2.addWithEmptyTextChanged as addTextChanged
import ru.lanrafen.android.extensions2.decodeBase64
import ru.lanrafen.android.extensions2.encodeBase64
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.hideKeyboard
import ru.lanrafen.android.extensions2.setOnScrollChangeListener
import ru.lanrafen.android.extensions2.showKeyboard
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.ui.ide.IDEActivity
import ru.lanrafen.android.widgets.syntaxhighlight.LineCountLayout

/**
 * Bundle keys shared by newInstance (arguments) and by getViewState/restoreViewState (saved
 * state).
 */
private const val EXTRA_FILE = "extra.FILE"
private const val EXTRA_IS_HINT = "extra.IS_HINT"
private const val EXTRA_USER_CHANGED_TASK_FILE = "extra.USER_CHANGED_TASK_FILE"

class CodeFragment : BaseFragment(), PreferencesView {

    /**
     * Preferences presenter; this fragment registers itself as its view in every onResume.
     */
    private val presenter: PreferencesPresenter by inject()
    /**
     * Stack of text snapshots: setupEditor seeds it with the initial content, the text watcher
     * adds one per edit, and undo/redo move through it.
     */
    private val session: ScreenHistory by inject()

    /**
     * Created in showProgress and removed once lineLayout reports that line counts were measured.
     */
    private var progressBar: ProgressBar? = null
    private var taskFile: TaskFile? = null
    private var restoring = false
    private var isHint = false
    /**
     * Set just before undo/redo call setText so the watcher does not record that text as a new
     * snapshot; the watcher clears it on the next callback.
     */
    private var ignoreTextChange = false
    /**
     * When true, the touch listener consumes every event and hides the keyboard; toggled by
     * lockEditing/unlockEditing.
     */
    private var readOnly = false
    /**
     * Set by enableCodeEditing, kept across saved state and reported by hasUserChanged.
     */
    private var userChangedTaskFile = false

    /**
     * Positions outside 0..length are ignored. Moving back is refused when the target char is a
     * newline; moving forward is refused when the char before it is one. For "ab\n\ncd", a move
     * from 1 to 3 is blocked because index 2 is '\n'.
     */
    private fun setCursorSafely(position: Int) {
        if (position < 0) return
        val codeText = requireView().codeText
        if (position > codeText.text!!.length) return
        // если курсор находится или стремится оказаться на пустой линии, не перемещаем его
        if (position < cursorOffset()) {
            if (codeText.text!![position] == '\n') return
        } else {
            if (position - 1 >= 0 && codeText.text!![position - 1] == '\n') return
        }
        codeText.setSelection(position)
    }

    /**
     * Loop 0..count is inclusive, so count + 1 spaces are added, one space even when count is 0. A
     * position at or past length - 1 appends at the end instead of inserting.
     */
    private fun padWithSpaces(builder: Editable, position: Int, count: Int) {
        val sb = StringBuilder()
        for (i in 0..count) {
            sb.append(" ")
        }
        if (position >= builder.length - 1) {
            builder.append(sb)
        } else {
            builder.insert(position, sb)
        }
    }

    /**
     * Needs a non-null taskFile. lineLayout is attached before setText so its line-count callback
     * can remove the progress bar. The initial content is recorded explicitly because the watcher
     * is only added at the end.
     */
    private fun setupEditor() {

        val content = taskFile!!.content.decodeBase64()

        showProgress()
        view!!.codeText.apply {
            view!!.lineLayout.apply {
                attachEditText(view!!.codeText)
                setLineCountMeasuredListener {
                    removeProgressBar()
                }
            }

            setText(content)
            startHighlighting()
            appendBlankLines()
            session.visit(content)
            // Only hint files fade in.
            if (isHint) startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fade_in))

            setKeyboardHideListener {
                (context as? IDEActivity)?.exitEditMode()
            }

            // The highlighter is placed using lineLayout's scroll, since that layout is what
            // scrolls the text vertically.
            setCursorHighlighterListener {
                if (view != null) {
                    positionCursorHighlighter(view!!.lineLayout.scrollY)
                }
            }

            // Down coordinates are kept outside the listener so the MOVE events can compare
            // against the last DOWN.
            var downX = 0f
            var downY = 0f
            setOnTouchListener(object : View.OnTouchListener {

                // Once a move is more horizontal than vertical, it stays true until ACTION_UP.
                private var horizontalDrag = false

                // Only touches lasting 200 ms or less from down to up count as taps. The column is
                // the scroll-adjusted x divided by the width of "w", so scrollX 0, x 125, width 20
                // gives 6.25, which rounds to column 6. The move is posted so it reads the current
                // line after the view's own onTouchEvent has handled this event.
                private fun handleTap(event: MotionEvent) {
                    val dur = event.eventTime - event.downTime
                    if (dur <= 200) {
                        val codeText = requireView().codeText
                        if (!codeText.isCursorVisible) {
                            (context as? IDEActivity)?.enterEditMode()
                        }
                        // convert the tap position into a column index
                        val realX = codeText.scrollX + event.x
                        val steps = (realX / codeText.paint.measureText("w")).roundToInt()
                        codeText.post { moveCursorHorizontally(steps) }
                    }
                }

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {

                        MotionEvent.ACTION_DOWN -> {
                            downX = event.x
                            downY = event.y
                        }

                        // While dragging horizontally, the parent is told not to intercept, so the
                        // gesture stays with the editor.
                        MotionEvent.ACTION_MOVE -> {
                            val diffX = downX - event.x
                            val diffY = downY - event.y
                            if (Math.abs(diffY) < Math.abs(diffX)) {
                                horizontalDrag = true
                            }
                            v.parent.requestDisallowInterceptTouchEvent(horizontalDrag)
                        }

                        MotionEvent.ACTION_UP -> {
                            horizontalDrag = false
                            v.parent.requestDisallowInterceptTouchEvent(horizontalDrag)
                            handleTap(event)
                        }
                    }

                    // Read-only: the event is fed to onTouchEvent by hand and the keyboard is
                    // hidden. Returning true stops normal dispatch. handleTap has already run
                    // above, so taps still move the cursor.
                    if (readOnly) {
                        try { v.onTouchEvent(event) } catch (e: NullPointerException) { e.printStackTrace() }
                        v.hideKeyboard()
                        return true
                    }
                    return false
                }
            })

            // Each text change becomes a history snapshot, except the one callback right after
            // undo/redo set ignoreTextChange.
            addTextChanged {
                if (!ignoreTextChange) session.visit(it)
                ignoreTextChange = false
            }
        }

        view!!.cursorHighlighter.apply {
            // Starts one line tall; positionCursorHighlighter keeps it in sync after font changes.
            layoutParams.height = getCursorHeight()
        }

        view!!.lineLayout.setOnScrollChangeListener { _, scrollY, _, oldScrollY ->
            if (oldScrollY != scrollY) positionCursorHighlighter(scrollY)
        }
    }

    /**
     * Without a context nothing is added and progressBar keeps its previous value. The bar is
     * square, sized from progress_bar_size, and centered in containerView.
     */
    private fun showProgress() {
        context?.let { ctx ->
            progressBar = ProgressBar(ctx).apply {
                indeterminateDrawable = ContextCompat.getDrawable(ctx, R.drawable.progress_logo)
                layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    width = this@CodeFragment.resources.getDimension(R.dimen.progress_bar_size).toInt()
                    height = this@CodeFragment.resources.getDimension(R.dimen.progress_bar_size).toInt()
                    gravity = Gravity.CENTER
                }
            }
            requireView().containerView.addView(progressBar)
        }
    }

    private fun removeProgressBar() {
        view?.containerView?.removeView(progressBar)
    }

    /**
     * The current line is taken from the selection end; currentLineEnd reads codeText.layout,
     * which is the same layout every caller passes in.
     */
    private fun currentLineIndex(s: Editable, l: Layout) = l.getLineForOffset(Selection.getSelectionEnd(s))

    /**
     * getLineEnd includes the line's trailing '\n', which is why moveCursorHorizontally subtracts
     * 1.
     */
    private fun currentLineEnd(s: Editable, l: Layout) = requireView().codeText.layout.getLineEnd(currentLineIndex(s, l))

    private fun currentLineStart(s: Editable, l: Layout) = l.getLineStart(currentLineIndex(s, l))

    private fun cursorOffset() = requireView().codeText.selectionStart

    /**
     * Works from the last line upward, dropping trailing whitespace-only lines. Inner blank lines
     * stay, and every other line is trimmed on both sides, indentation included. For example, "  a
     * \n\n   \n" becomes "a".
     */
    private fun trimLines(text: String): String = text.split("\n").toMutableList().apply {
        // убираем все пробельные символы, которые в конце текста
        var trailing = true
        (lastIndex downTo 0).forEach { i ->
            val line = this[i]
            // после первой непустой строки с конца пустые строки больше не удаляем
            if (trailing && !line.contains(Regex("\\S"))) removeAt(i)
            else {
                trailing = false
                // в остальных случаях триммим каждую строку, отрезая начальные и конечные пробелы
                this[i] = line.trim()
            }
        }
    }.joinToString("\n")

    /**
     * getCursorBaseline gives the top of the cursor line, and subtracting the scroll converts it
     * to view coordinates: a line top of 120 with scrollY 40 gives y 80.
     */
    private fun positionCursorHighlighter(position: Int) {
        view?.cursorHighlighter?.run {
            y = getCursorBaseline() - position
            layoutParams.height = requireView().codeText.lineHeight
        }
    }

    /**
     * Key events go through the EditText's own key handling; only ACTION_DOWN is sent.
     */
    fun pressEnter() {
        val codeText = requireView().codeText
        codeText.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    /**
     * Direct inserts go at selectionStart, so any selected text is kept and the char goes before
     * it.
     */
    fun insertEquals() {
        val codeText = requireView().codeText
        val editable = codeText.text!!
        editable.insert(codeText.selectionStart, "=")
    }

    fun insertSemicolon() {
        val codeText = requireView().codeText
        val editable = codeText.text!!
        editable.insert(codeText.selectionStart, ";")
    }

    fun pressSpace() {
        val codeText = requireView().codeText
        codeText.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE))
    }

    fun insertIndent() {
        val codeText = requireView().codeText
        val editable = codeText.text!!
        editable.insert(codeText.selectionStart, "    ")
    }

    fun insertTipCode(tip: Tip) {
        val codeText = requireView().codeText
        // Does nothing when the editor has no text.
        codeText.text?.insert(codeText.selectionStart, tip.code)
    }

    override fun getAnchorView(): View? = view?.containerView

    /**
     * Paired with lockEditing; together they toggle the readOnly flag used by the touch listener.
     */
    fun unlockEditing() {
        view?.codeText?.showKeyboard()
        readOnly = false
    }

    /**
     * Saved state wins and returns early, so arguments are skipped and isHint stays false after a
     * restore.
     */
    override fun restoreViewState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            taskFile = it.getParcelable(EXTRA_FILE)
            userChangedTaskFile = it.getBoolean(EXTRA_USER_CHANGED_TASK_FILE)
            return@restoreViewState
        }

        arguments?.let {
            taskFile = it.getParcelable(EXTRA_FILE)
            isHint = it.getBoolean(EXTRA_IS_HINT)
        }
    }

    /**
     * Saves the current editor text through buildTaskFile, so a restored file holds the trimmed
     * text.
     */
    override fun getViewState(): Bundle = bundleOf(
        EXTRA_FILE to buildTaskFile(),
        EXTRA_USER_CHANGED_TASK_FILE to userChangedTaskFile
    )

    fun disableCodeEditing() {
        view?.codeText?.apply {
            isFocusableInTouchMode = false
            isLongClickable = false
            isCursorVisible = false
            clearFocus()
            // Inside apply, view is the fragment's root view, not codeText.
            view!!.cursorHighlighter.gone()
        }
    }

    /**
     * Marks the file as user-changed even before any edit. Focus and the highlighter wait 300 ms,
     * and the isAdded check skips them if the fragment was removed in the meantime.
     */
    fun enableCodeEditing() {
        view?.codeText?.apply {
            userChangedTaskFile = true
            isFocusableInTouchMode = true
            isLongClickable = true
            isCursorVisible = true

            postDelayed({
                if (!isAdded) return@postDelayed
                requestFocus()
                view?.cursorHighlighter?.visible()
                positionCursorHighlighter(view!!.lineLayout.scrollY)
            }, 300)
        }
    }

    /**
     * Despite the name, this only turns horizontal scrolling on; highlighting is started in
     * setupEditor.
     */
    fun enableSyntaxHighlighting() {
        view!!.codeText.setHorizontalScrollingEnabled(true)
    }

    fun getCodeTextView(): TextView = view!!.codeText

    fun getCursorHeight() = view!!.codeText.lineHeight

    fun getLineCountLayout(): LineCountLayout = view!!.lineLayout

    /**
     * Layout x of the selection start, not adjusted for scrollX; it needs a laid-out editor.
     */
    fun getCursorX(): Float {
        val codeText = requireView().codeText
        val position = codeText.selectionStart
        return codeText.layout.getPrimaryHorizontal(position)
    }

    /**
     * Despite the name, this returns the line top: baseline 150 with ascent -30 gives 120. It
     * returns 0 before a view or layout exists.
     */
    fun getCursorBaseline(): Float {
        val codeText = view?.codeText
        codeText?.let {
            val position = it.selectionStart
            it.layout?.let { layout ->
                val line = layout.getLineForOffset(position)
                return (layout.getLineBaseline(line) + layout.getLineAscent(line)).toFloat()
            }
        }
        return 0f
    }

    /**
     * setTextSize(Float) treats the value as sp.
     */
    override fun showFontSize(size: Int) {
        val codeText = requireView().codeText
        codeText.setTextSize(size.toFloat())
    }

    /**
     * Becoming visible always drops back to non-editing mode.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if(isVisibleToUser) disableCodeEditing()
        super.setUserVisibleHint(isVisibleToUser)
    }

    fun getCursorStub(): ImageView = requireView().cursorStub

    /**
     * Returns null without a source file; the copy gets only path and trimmed, re-encoded content.
     */
    fun buildTaskFile(): TaskFile? {
        taskFile?.let {
            val taskFile = TaskFile()
            taskFile.path = it.path
            val codeText = requireView().codeText
            taskFile.content = trimLines(codeText.text.toString()).encodeBase64()
            return taskFile
        }
        return null
    }

    fun lockEditing() {
        view?.codeText?.hideKeyboard()
        readOnly = true
    }

    fun isViewAttached() = view != null

    fun hasUserChanged(): Boolean = userChangedTaskFile

    /**
     * offset is a column counted from the current line start; negative values do nothing. On
     * "ab\n", offset 5 gives a target of 5 against the '\n' at index 2. Padding with count 3
     * inserts 4 spaces, giving "ab    \n" before the cursor moves to 5.
     */
    fun moveCursorHorizontally(offset: Int) {
        if (offset < 0) return

        val codeText = requireView().codeText
        val currentLineStart = currentLineStart(codeText.text!!, codeText.layout)
        val currentLineEnd = currentLineEnd(codeText.text!!, codeText.layout) - 1

        val nextPosition = currentLineStart + offset

        // когда следующая позиция на линию левее или она дальше, чем последний символ, заполняем пробелами
        if (currentLineEnd <= nextPosition) {
            padWithSpaces(codeText.text!!, currentLineEnd, nextPosition - currentLineEnd)
        }

        setCursorSafely(nextPosition)
    }

    /**
     * If the next snapshot equals the editor text, it is skipped when another exists. The cursor
     * guess of one step right goes through setCursorSafely.
     */
    fun redo() {
        if (session.hasForward()) {
            val cursor = cursorOffset() + 1
            val text = with(session) {
                // если код не поменялся в редакторе, берем следующий
                goForward().let { if (it == requireView().codeText.text.toString() && hasForward()) goForward() else it }
            }
            ignoreTextChange = true
            requireView().codeText.setText(text)
            setCursorSafely(cursor)
        }
    }

    /**
     * Mirror of redo: one snapshot back, skipping one equal to the current text, and the cursor
     * guessed one step left.
     */
    fun undo() {
        if (session.hasBack()) {
            val cursor = cursorOffset() - 1
            val text = with(session) {
                goBack().let { if (it == requireView().codeText.text.toString() && hasBack()) goBack() else it }
            }
            ignoreTextChange = true
            requireView().codeText.setText(text)
            setCursorSafely(cursor)
        }
    }

    fun pressDelete() {
        requireView().codeText.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Selection.moveDown bypasses setCursorSafely, so it can land on empty lines.
     */
    fun moveDown() {
        val codeText = requireView().codeText
        Selection.moveDown(codeText.text, codeText.layout)
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        // Preferences such as font size are applied only once the base fragment reports it is
        // ready.
        if (isReady) {
            hideErrors()
            presenter.applyPreferences()
        }
    }

    /**
     * Targets the current column minus 1; at column 0 this becomes -1, which
     * moveCursorHorizontally ignores.
     */
    fun moveLeft() {
        val position = cursorOffset()
        val codeText = requireView().codeText
        val currentLineStart = currentLineStart(codeText.text!!, codeText.layout)
        moveCursorHorizontally(position - currentLineStart - 1)
    }

    /**
     * Past the line end this pads with spaces: from column 2 on "ab\n", target 3 inserts 2 spaces.
     */
    fun moveRight() {
        val position = cursorOffset()
        val codeText = requireView().codeText
        val currentLineStart = currentLineStart(codeText.text!!, codeText.layout)
        moveCursorHorizontally(position - currentLineStart + 1)
    }

    fun moveUp() {
        val codeText = requireView().codeText
        Selection.moveUp(codeText.text, codeText.layout)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_code, container, false)

    /**
     * setupEditor must run first because it needs taskFile and wires the views the later calls
     * use.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupEditor()
        if (!restoring) disableCodeEditing()
        enableSyntaxHighlighting()
    }

    fun insertDot() {
        val codeText = requireView().codeText
        val editable = codeText.text!!
        editable.insert(codeText.selectionStart, ".")
    }

    companion object Factory {
        /**
         * The hint flag only reaches the fragment through these arguments.
         */
        fun newInstance(taskFile: TaskFile, hint: Boolean): Fragment =
            CodeFragment().apply {
                arguments = bundleOf(
                    EXTRA_FILE to taskFile,
                    EXTRA_IS_HINT to hint
                )
            }
    }
}
