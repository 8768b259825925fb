/*
 * Draws a dimmed overlay, cuts an outlined transparent window around one target view, and shows a
 * card with title, description and nine page dots. showAt measures the target into highlightRect,
 * which both onDraw and dispatchTouchEvent read. Until showAt runs, highlightRect is null, so no
 * window is drawn and no touch passes through. Every touch is routed by dispatchTouchEvent to
 * three optional listeners rather than to child views, and positionCard offers a centred card with
 * no highlight.
 */
package ru.lanrafen.android.tooltip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.dpToPixels
import ru.lanrafen.android.extensions2.getStatusBarHeight
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.isVisible
import ru.lanrafen.android.extensions2.visible

class ToolTipView constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectPaint = Paint()
    /**
     * Used as the outline width and to inset the highlight rect horizontally on each side.
     */
    private val strokeWidth: Int = context.dpToPixels(4F).toInt()
    /**
     * Gap between the card's bottom and the highlight top in showAt.
     */
    private val arrowOffset = context.dpToPixels(16F)
    private var highlightRect: Rect? = null
    private var onRectClickListener: (() -> Unit)? = null
    private var onToolTipClickListener: (() -> Unit)? = null
    private var onToolTipCloseListener: (() -> Unit)? = null

    private val views = HashMap<Int, View>()

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_tool_tip_view, this, true)
        // FrameLayout is a ViewGroup, which skips onDraw by default; without this the overlay
        // would not be drawn.
        setWillNotDraw(false)
        // A software layer makes the CLEAR xfermode in onDraw erase only this view's own pixels,
        // leaving a transparent hole over the views beneath.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        rectPaint.also {
            it.color = ContextCompat.getColor(context, R.color.tool_tip_rect)
            it.strokeWidth = strokeWidth.toFloat()
            it.style = Paint.Style.STROKE
        }
        setupDots(context)
    }

    private fun findViewCached(@IdRes id: Int) = views.getOrPut(id) { findViewById(id) }

    /**
     * Moves the screen location up by the status bar height and narrows the rect by the stroke
     * width on both sides. Example: a 200x50 view at screen (100, 300) with stroke 8 px and status
     * bar 60 px gives Rect(108, 240, 292, 290).
     */
    private fun computeHighlightRect(view: View): Rect {
        val xy = intArrayOf(0, 0)
        view.getLocationOnScreen(xy)
        val left = xy[0] + strokeWidth
        val right = left + view.width - strokeWidth * 2
        val top = xy[1] - context.getStatusBarHeight()
        val bottom = top + view.height
        return Rect(left, top, right, bottom)
     }

    private fun setupDots(context: Context) {
        // 0..8 is inclusive: nine dots, indexed 0 to 8 for setPosition.
        for (i in 0..8) {
            val imageView = ImageView(context)
            imageView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(context.dpToPixels(4F).toInt(), 0, context.dpToPixels(4F).toInt(), 0)
            }
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_dot_tool_tip_default
                )
            )
            (findViewCached(ViewIds.toolTipDots) as LinearLayout).addView(imageView)
        }
    }

    fun showAt(view: View) {
        // The card's bottom sits arrowOffset above the highlight top. With top 240,
        // tool_tip_height 120 px and arrowOffset 32 px, translationY = 240 - 120 - 32 = 88.
        highlightRect = computeHighlightRect(view)
        (findViewCached(ViewIds.toolTipCard) as FrameLayout).translationY = (highlightRect?.top ?: 0).toFloat() -
                context.resources.getDimension(R.dimen.tool_tip_height) - arrowOffset
        // Called before visible() so the transition captures the start state and animates the
        // change.
        TransitionManager.beginDelayedTransition((findViewCached(ViewIds.toolTipCard) as FrameLayout))
        (findViewCached(ViewIds.toolTipCard) as FrameLayout).visible()
    }

    fun hideCardArrow() {
        (findViewCached(ViewIds.cardArrow) as ImageView).gone()
    }

    // Touches inside the highlighted rect pass through to the views below; all others are consumed.
    override fun dispatchTouchEvent(e: MotionEvent?): Boolean {
        return when {
            // A null event goes to super; every non-null event is decided here without calling
            // super, so children of this view receive none.
            e == null -> super.dispatchTouchEvent(e)
            // Checked first so the close icon wins over the other two cases. Its rect comes from
            // computeHighlightRect, so it is shifted and inset the same way as the highlight
            // window.
            computeHighlightRect((findViewCached(ViewIds.closeToolTip) as ImageView))
                .contains(e.x.toInt(), e.y.toInt())
                    && findViewCached(ViewIds.closeToolTip).isVisible() -> true.also {
                // Listeners fire on ACTION_DOWN only, so each gesture triggers at most one call.
                if (e.action == MotionEvent.ACTION_DOWN) {
                    onToolTipCloseListener?.invoke()
                }
            }
            // Returning false leaves the event unconsumed, so the parent can offer it to the views
            // under the overlay, which is how taps reach the highlighted view.
            highlightRect?.contains(e.x.toInt(), e.y.toInt()) == true -> false.also {
                if (e.action == MotionEvent.ACTION_DOWN) {
                    onRectClickListener?.invoke()
                }
            }
            else -> true.also {
                if (e.action == MotionEvent.ACTION_DOWN) {
                    onToolTipClickListener?.invoke()
                }
            }
        }
    }

    fun hideCloseButton() {
        (findViewCached(ViewIds.closeToolTip) as ImageView).gone()
    }

    fun hideTitle() {
        (findViewCached(ViewIds.toolTipTitle) as TextView).gone()
    }

    fun alignArrowRight() {
        (findViewCached(ViewIds.cardArrow) as ImageView).layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // The new wrap-content params with END gravity push the arrow to the right side of its
            // LinearLayout parent.
            gravity = Gravity.END
        }
        (findViewCached(ViewIds.cardArrow) as ImageView).setImageDrawable(
            ContextCompat.getDrawable(context, R.drawable.ic_tool_tip_arrow_right)
        )
    }

    fun positionCard() {
        // Posted so height is known after layout; the card is centred vertically. Example: height
        // 1800 and tool_tip_height 120 px give 900 - 60 = 840.
        post {
            (findViewCached(ViewIds.toolTipCard) as FrameLayout).translationY =
                height.div(2) -
                (context.resources.getDimension(R.dimen.tool_tip_height) / 2)
            TransitionManager.beginDelayedTransition((findViewCached(ViewIds.toolTipCard) as FrameLayout))
            (findViewCached(ViewIds.toolTipCard) as FrameLayout).visible()
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        overlayPaint.also {
            // xfermode is reset each frame because the previous frame left CLEAR on this paint;
            // otherwise the full fill would erase everything.
            it.color = ContextCompat.getColor(context, R.color.toolTipBackground)
            it.style = Paint.Style.FILL
            it.xfermode = null
            canvas.drawPaint(it)
        }
        highlightRect?.let {
            // The stroke is centred on the rect edges, and the CLEAR fill that follows erases its
            // inner half, leaving the outer half of the outline on the overlay.
            canvas.drawRect(it, rectPaint)
            // Allocated on every draw, which is what the DrawAllocation suppression covers.
            overlayPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            canvas.drawRect(it, overlayPaint)
        }
    }

    fun setDescription(description: String) {
        (findViewCached(ViewIds.toolTipDesc) as TextView).text = description
    }

    fun setOnRectClickListener(listener: () -> Unit) {
        onRectClickListener = listener
    }

    fun setOnToolTipClickListener(listener: () -> Unit) {
        onToolTipClickListener = listener
    }

    fun setOnToolTipCloseListener(listener: () -> Unit) {
        onToolTipCloseListener = listener
    }

    /**
     * Only the given dot switches to the selected drawable. Position must be 0 to 8, since any
     * other index gives null from getChildAt.
     */
    fun setPosition(position: Int) {
        (findViewCached(ViewIds.toolTipDots) as LinearLayout).getChildAt(position)
            .let {
                (it as ImageView).setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_dot_tool_tip_selected)
                )
            }
    }

    fun setTitle(title: String) {
        (findViewCached(ViewIds.toolTipTitle) as TextView).text = title
    }
}
