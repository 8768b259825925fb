/*
 * Turns an EditText into a code editor: regex rules colour text with foreground spans, typed
 * opening brackets and quotes get their partner, and newlines are auto-indented by counting braces
 * before the cursor. startHighlighting colours the whole text once, then a second later attaches a
 * watcher that re-highlights the visible lines after a second without edits. Moving the cursor to
 * another line re-highlights that line. The autoCloseEnabled flag gates both bracket closing and
 * indentation.
 */
package ru.lanrafen.android.widgets.syntaxhighlight

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.extensions2.addAfterTextChanged
import ru.lanrafen.android.extensions2.addPairsWatcher

class SyntaxHighlighter @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleRes: Int = 0) :
    AppCompatEditText(context, attrs, defStyleRes) {

    private var keyboardHideListener: (() -> Unit)? = null
    private var cursorHighlighterListener: (() -> Unit)? = null
    private var highlightStarted = false
    var disablePaste = false
    private var stripColor: Int = 0
    private val rules = ArrayList<HighlightRule>()
    private var stripPaint = Paint()
    /**
     * Line of the last selection; it starts at -1 so that the first selection change counts as a
     * new line.
     */
    private var currentLine = -1
    private val indentSize = 4

    // Автоматически закрывать скобки
    private var autoCloseEnabled = true

    private val bracketPairs = mapOf(
        '{' to '}',
        '[' to ']',
        '(' to ')',
        '"' to '"',
        '\'' to '\''
    )

    /**
     * Looks at the last character of an insertion; for an opening bracket or quote it inserts the
     * partner at the cursor and moves the cursor back before it, so typing ( leaves the cursor
     * inside ().
     */
    private val textChangeCallback = fun(charSequence: CharSequence, startIndex: Int, count: Int, removed: Boolean) {

        // Если не разрешено добавлять скобку
        if (!autoCloseEnabled) return

        // Если удаляем или ничего не вставляем
        if (removed || count == 0) return

        // Берём последний вставленный символ
        val endIndex = startIndex + count - 1
        // Returns early when the reported range reaches past the current text.
        if (endIndex >= charSequence.length) return

        val insertedChar = charSequence[endIndex]
        val closing = bracketPairs[insertedChar] ?: return

        // Отключаем временно
        autoCloseEnabled = false

        // Вставляем закрывающую скобку
        val pos = selectionEnd
        // The flag is off during this insert, so this callback returns early and bracketFilter
        // passes the text unchanged if either sees it; this keeps an inserted quote from adding
        // another closing quote.
        text!!.insert(pos, closing.toString())

        // Возвращаем курсор
        setSelection(pos)

        // Включаем обратно
        autoCloseEnabled = true
    }

    /**
     * Auto-indents on a newline by appending spaces equal to the brace delta of all text before
     * the insertion point; deletions arrive with an empty source and pass through. Example: dest
     * "a {}" with the cursor at 3 and Enter pressed: the delta of "a {" is 4, and the line ends
     * with { while the rest starts with }, so the result is "\n    \n" with no trailing spaces.
     * The posted selection lands at 3+1+4=8, after the indent, leaving } on its own line.
     */
    private val bracketFilter = object : InputFilter {
        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence {
            if (!autoCloseEnabled) {
                return source
            }

            if (start >= source.length) {
                return source
            }
            if (source.last() != '\n') {
                return source
            }

            val openSkip = countBraceDelta(dest.subSequence(0, dstart))
            // Posted because the filtered text is not yet in the editable; once it is, the cursor
            // moves past the inserted indentation.
            post {
                Selection.setSelection(editableText, dstart + source.length + openSkip)
            }

            var needsClosing = false
            // A closing line is added only when the line before the cursor ends with { and the
            // text after the cursor starts with }, as happens between an auto-closed pair.
            val currentLines = dest.subSequence(0, dstart).split('\n')
            val nextLines = dest.subSequence(dstart, dest.length).split('\n')
            if (currentLines.isNotEmpty() && currentLines.last().trim().endsWith("{")) {
                if (nextLines.isNotEmpty() && nextLines[0].trim().startsWith("}")) {
                    needsClosing = true
                }
            }

            return buildIndentedText(source, openSkip, needsClosing)
        }
    }

    /**
     * Posted with a delay by the watcher set up in startHighlighting.
     */
    private val highlightRunnable = Runnable {
        text?.run {
            highlightVisibleLines()
        }
    }

    init {
        setStripColor(ContextCompat.getColor(context, R.color.stripColor))
        isFocusable = true
        isFocusableInTouchMode = true
        initRules()
        addPairsWatcher(this, textChangeCallback)
        // Assigning the array replaces any earlier filters with bracketFilter alone.
        filters = arrayOf(bracketFilter)
    }

    // ------------------------------------------------------------------
    //  Отступы
    // ------------------------------------------------------------------

    private fun buildIndentedText(source: CharSequence, indent: Int, needsClosing: Boolean): CharSequence {
        // The closing line gets indentSize fewer spaces, so } sits one level to the left of the
        // body; repeat with a zero or negative count appends nothing.
        val sb = StringBuilder().append(source)
        repeat(indent) { sb.append(" ") }
        if (needsClosing) {
            sb.append("\n")
            repeat(indent - indentSize) { sb.append(" ") }
        }
        return sb.toString()
    }

    /**
     * Each trimmed line ending in { adds 4, one ending in } subtracts 4, and any other adds 0; "if
     * {\n x\n}" sums to 0, while "} else {" counts as +4.
     */
    private fun lineBraceDelta(line: String): Int {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return 0
        return when {
            trimmed.endsWith("{") -> indentSize
            trimmed.endsWith("}") -> -indentSize
            else                  -> 0
        }
    }

    private fun countBraceDelta(text: CharSequence): Int =
        text.toString().split("\n").sumOf { lineBraceDelta(it) }

    // ------------------------------------------------------------------
    //  Подсветка синтаксиса
    // ------------------------------------------------------------------

    private fun clearForegroundSpans(e: Editable, start: Int, end: Int) {
        // Removes each ForegroundColorSpan that overlaps the range, so that rules start from
        // uncoloured text.
        val spans = e.getSpans(start, end, ForegroundColorSpan::class.java)
        var i = spans.size
        while (i-- > 0) {
            e.removeSpan(spans[i])
        }
    }

    /**
     * Rules are applied in list order, so the comment rules, added last, set their spans after the
     * others on the same characters.
     */
    private fun initRules() {
        // keywords
        rules.add(HighlightRule(ContextCompat.getColor(context, R.color.syntax_1),
                "\\b(a(bstract|ssert)|c(ontinue|a(tch|se)|har|lass|onst)|f(or|alse|inal(ly)?|loat)|n(ew|ative|ull)|s(witch|hort|t(atic|rictfp)|uper|ynchronized)|d(efault|ouble)|goto|p(ackage|r(ivate|otected)|ublic)|b(oolean|reak|yte)|do|i(f|m(plements|port)|n(t(erface)?|stanceof))|t(h(is)|rue|hrows?|r(ansient|y))|e(lse|num|xtends)|return|vo(id|latile)|long|while)\\b"))

        // brackets and punctuation
        rules.add(HighlightRule(ContextCompat.getColor(context, R.color.syntax_2),
                "\\(|\\)|\\[|\\]|:|;|\\.|\\||;|\\&|\\{|\\}"))

        // annotations
        rules.add(HighlightRule(ContextCompat.getColor(context, R.color.syntax_3),
                "@\\w+"))

        // numbers
        rules.add(HighlightRule(ContextCompat.getColor(context, R.color.syntax_4),
                "\\b\\d+[\\.]?\\d*([eE]\\-?\\d+)?[lLdDfF]?\\b|\\b0x[a-fA-F\\d]+\\b"))

        // double (and single) quoted strings
        rules.add(HighlightRule(ContextCompat.getColor(context, R.color.syntax_5), "(\\\"([^\\\"]*)\\\"|'([^']*)')"))

        // line comments
        rules.add(HighlightRule(ContextCompat.getColor(context, R.color.syntax_comments),
                "\\/\\/.*"))

        // multi line comments
        rules.add(HighlightRule(ContextCompat.getColor(context, R.color.syntax_comments),
                "\\/\\*\\*\\s*\\S[\\s\\S]*\\*\\/"))

        rules.add(HighlightRule(ContextCompat.getColor(context, R.color.syntax_comments),
                "\\/\\*\\s*\\S[\\s\\S]*\\*\\/"))
    }

    /**
     * lines holds absolute [start, end) offsets; an empty array or a null editable does nothing.
     * Matching runs on a substring copy, so matcher offsets are relative, and start is added to
     * map them back except where the two conditions leave it out.
     */
    private fun highlightRange(editable: Editable?, lines: IntArray) {
        if (lines.isEmpty() || editable == null) {
            return
        }
        val start = lines[0]
        val end = lines[1]
        val contents = editable.subSequence(start, end).toString()

        clearForegroundSpans(editable, start, end)

        for (rule in rules) {
            val matcher = rule.createMatcher(contents)
            while (matcher.find()) {
                val realStart =
                    matcher.start() + if (matcher.start() == 0 && start == 0) 0 else start
                val realEnd = matcher.end() + if (matcher.end() == end) 0 else start
                editable.setSpan(ForegroundColorSpan(rule.color),
                    realStart,
                    realEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /**
     * Highlights each line from startLine to endLine inclusive as its own range taken from the
     * layout.
     */
    private fun highlightLines(startLine: Int, endLine: Int) {
        if (layout == null) {
            return
        }
        for (i in startLine..endLine) {
            val indexes = intArrayOf(layout.getLineStart(i), layout.getLineEnd(i))
            highlightRange(text, indexes)
        }
    }

    private fun setStripColor(color: Int) {
        stripColor = color
        stripPaint.style = Paint.Style.FILL
        stripPaint.color = color
    }

    /** Turns bracket closing and auto-indent off, so the text stays as typed. */
    fun removeAutoIndent() {
        autoCloseEnabled = false
    }

    fun setHorizontalScrollingEnabled(ehs: Boolean) {
        isHorizontalFadingEdgeEnabled = ehs
        setHorizontallyScrolling(ehs)
        isHorizontalScrollBarEnabled = ehs
    }

    /**
     * Each appended "\n" goes through bracketFilter, so while auto-indent is on each newline may
     * also gain indentation spaces.
     */
    fun appendBlankLines() {
        repeat(30) {
            text!!.append("\n")
        }
    }

    /**
     * Runs once: highlightStarted is set even when there are no rules, so later calls return at
     * once.
     */
    fun startHighlighting() {
        if (highlightStarted) return
        if (rules.isNotEmpty()) {
            highlightRange(text, intArrayOf(0, text!!.length))
            // The watcher is attached a second later. After that, each edit cancels any pending
            // highlightRunnable and schedules it a second ahead, so highlighting waits for a
            // second without edits. With no handler, nothing is scheduled.
            postDelayed({
                addAfterTextChanged {
                    handler?.let {
                        it.removeCallbacks(highlightRunnable)
                        it.postDelayed(highlightRunnable, 1000)
                    }
                }
            }, 1000)
        }
        highlightStarted = true
    }

    // ------------------------------------------------------------------
    //  Колбэки
    // ------------------------------------------------------------------

    fun setCursorHighlighterListener(listener: () -> Unit) {
        cursorHighlighterListener = listener
    }

    fun setKeyboardHideListener(listener: () -> Unit) {
        keyboardHideListener = listener
    }

    // ------------------------------------------------------------------
    //  Переопределения
    // ------------------------------------------------------------------

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // With a keyboard-hide listener set, Back is consumed here before the input method sees
        // it, and the listener runs; other keys, or no listener, fall through to the default.
        return keyboardHideListener?.let {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                it()
                true
            } else {
                super.onKeyPreIme(keyCode, event)
            }
        } ?: super.onKeyPreIme(keyCode, event)
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        layout?.run {
            // Only a move to a different line re-highlights, and the line that ends at the end of
            // the text is skipped. The cursor listener fires on every selection change while a
            // layout exists.
            val line = getLineForOffset(selStart)
            if (currentLine != line) {
                currentLine = line
                val start = getLineStart(line)
                val end = getLineEnd(line)
                if (end < this@SyntaxHighlighter.text!!.length) {
                    highlightRange(this@SyntaxHighlighter.text, intArrayOf(start, end))
                }
            }
            cursorHighlighterListener?.invoke()
        }
        super.onSelectionChanged(selStart, selEnd)
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // When disablePaste is set, only the context-menu paste item is blocked; returning false
        // reports it as unhandled.
        return if (disablePaste && id == android.R.id.paste) {
            false
        } else {
            super.onTextContextMenuItem(id)
        }
    }

    fun highlightVisibleLines() {
        if (layout == null) {
            return
        }
        // Inside a ScrollView, the parent's drawing rect gives the scrolled visible area, which is
        // mapped to the first and last visible lines; otherwise the view's own top and height are
        // used.
        if (parent is ScrollView) {
            val sv = parent as ScrollView
            val bounds = Rect()
            sv.getDrawingRect(bounds)
            layout.run {
                val startLine = getLineForVertical(bounds.top)
                val endLine = getLineForVertical(bounds.bottom)
                highlightLines(startLine, endLine)
            }
        } else {
            layout.run {
                val startLine = getLineForVertical(this@SyntaxHighlighter.top)
                val endLine = getLineForVertical(this@SyntaxHighlighter.height)
                highlightLines(startLine, endLine)
            }
        }
    }
}
