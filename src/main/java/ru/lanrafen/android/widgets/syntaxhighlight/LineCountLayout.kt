/*
 * Draws a gutter of line numbers beside an EditText inside this ScrollView, and pads the content
 * so the text starts to the right of the gutter. attachEditText must run before the first layout
 * or draw, because both read the lateinit editText. The field stays hidden until a layout pass has
 * posted a padding update; then it is shown and the measured listener fires. Each text change
 * recomputes the padding and redraws, so the gutter width follows the number of digits in the line
 * total.
 */
package ru.lanrafen.android.widgets.syntaxhighlight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.EditText
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.extensions2.addEmptyTextChanged
import ru.lanrafen.android.extensions2.dpToPixels
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.visible

class LineCountLayout(context: Context, attrs: AttributeSet) : ScrollView(context, attrs) {

    private var lineCountListener: (() -> Unit)? = null
    private lateinit var editText: EditText
    private val lineNumberPaint = Paint()
    private val backgroundPaint = Paint()

    init {
        with(lineNumberPaint) {
            style = Paint.Style.FILL
            textSize = resources.getDimension(R.dimen.line_count_text_size)
            color = ContextCompat.getColor(context, R.color.line_count)
        }
        with(backgroundPaint) {
            style = Paint.Style.FILL
            color = ContextCompat.getColor(context, R.color.lineCountBackground)
        }
    }

    private fun drawLineNumbers(canvas: Canvas) {
        var baseline = editText.baseline
        // The gutter width is the measured width of two spaces plus the line count, for example "
        // 120" for 120 lines, truncated to a whole pixel.
        val windowWidth = lineNumberPaint.measureText("  ${editText.lineCount}").toInt().toFloat()
        canvas.drawRect(0F, 0F, windowWidth, editText.bottom.toFloat(), backgroundPaint)
        // Numbers are 1-based, start at the field's first baseline and step down one lineHeight
        // each, which assumes lines of equal height.
        repeat(editText.lineCount) {
            canvas.drawText(
                "${it + 1}",
                context.dpToPixels(4f),
                baseline.toFloat(),
                lineNumberPaint
            )
            baseline += editText.lineHeight
        }
    }

    private fun updatePadding() {
        invalidate()
        val lines = editText.lineCount
        // The padding uses three leading spaces, one more than the gutter rectangle, which leaves
        // a gap before the text; with zero lines, seven spaces reserve a default width.
        val textSize =
            if (lines > 0) {
                lineNumberPaint.measureText("   $lines")
            } else {
                lineNumberPaint.measureText("       ")
            }
        setPaddingRelative(textSize.toInt(), 0, 0, 0)
    }

    fun attachEditText(edit: EditText) {
        editText = edit
        editText.invisible()
        editText.addEmptyTextChanged { updatePadding() }
    }

    override fun onDraw(canvas: Canvas) {
        // Numbers are painted before super.onDraw, so child content draws over them.
        drawLineNumbers(canvas)
        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Posted so that the padding and visibility change after this layout pass has finished,
        // not during it.
        post {
            updatePadding()
            editText.visible()
            lineCountListener?.invoke()
        }
    }

    fun setLineCountMeasuredListener(listener: () -> Unit) {
        lineCountListener = listener
    }

}
