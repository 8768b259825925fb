/*
 * Draws a ring with 20 dp strokes: a full background circle with a progress arc over it, starting
 * at the top. A CountDownTimer starts on attach and ticks every 100 ms. Each tick adds 1 to
 * progress, so the ring fills after about 100 ticks (10 s). The listener is told the progress on
 * every tick. At 100 the timer is cancelled and the listener gets isFinished = true. Detaching
 * cancels the timer.
 */
package ru.lanrafen.android.widgets.progress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.hitechrush.jaxarush.R
import kotlin.math.min
import ru.lanrafen.android.extensions2.dpToPixels

class CircularProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

  private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = ContextCompat.getColor(context, R.color.circularProgress)
    strokeCap = Paint.Cap.ROUND
    strokeWidth =
      context.dpToPixels(20f)
  }
  private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = ContextCompat.getColor(context, R.color.circularProgressBackground)
    strokeWidth =
      context.dpToPixels(20f)
  }
  private var size = 0f
  private val arcBounds = RectF()
  /**
   * -90 degrees puts the start at twelve o'clock, and positive sweeps run clockwise.
   */
  private val startAngle = -90f
  private val fullSweep = 360f
  private var currentSweep = 0f
  private val maxProgress = 100
  private var progress = 0

  /**
   * With a Long.MAX_VALUE duration, the timer stops only through cancel(), at 100 or on detach.
   */
  private val timer = object : CountDownTimer(Long.MAX_VALUE, 100) {
    override fun onTick(millisUntilFinished: Long) {
      advanceProgress()
    }

    override fun onFinish() {
    }
  }
  private var progressListener: ((progress: Int, isFinished: Boolean) -> Unit)? = null

  /**
   * Example: progress 41 becomes 42, so the sweep is 151.2 degrees and the listener gets (42,
   * false). At 100 it gets (100, true). A value above 100 is clamped back to 100 only after it has
   * been drawn.
   */
  private fun advanceProgress() {
    progress++
    setProgress(progress.toFloat())
    val isFinished = (progress >= maxProgress)
    if (isFinished) {
      progress = 100
      timer.cancel()
    }
    progressListener?.invoke(progress, isFinished)
  }

  private fun drawArc(angle: Float, canvas: Canvas, paint: Paint) =
    canvas.drawArc(arcBounds, startAngle, angle, false, paint)

  private fun setProgress(progressValue: Float) {
    // Maps 0..100 to 0..360 degrees, at 3.6 degrees per unit.
    currentSweep = progressValue * (fullSweep / maxProgress)
    invalidate()
  }

  /**
   * Progress is not reset, so after a reattach the count resumes from its last value.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    timer.start()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    timer.cancel()
  }

  /**
   * The background is drawn first so the progress arc paints over it.
   */
  override fun onDraw(canvas: Canvas) {
    drawArc(fullSweep, canvas, backgroundPaint)
    drawArc(currentSweep, canvas, progressPaint)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    // Uses the square of the shorter side, anchored at the top-left. Example: a 200x300 px view
    // with 40 px strokes gives bounds 40..160.
    size = min(w, h).toFloat()
    arcBounds.set(
      backgroundPaint.strokeWidth,
      backgroundPaint.strokeWidth,
      size - backgroundPaint.strokeWidth,
      size - backgroundPaint.strokeWidth
    )
  }

  fun setOnProgressListener(listener: (progress: Int, isFinished: Boolean) -> Unit) {
    progressListener = listener
  }
}
