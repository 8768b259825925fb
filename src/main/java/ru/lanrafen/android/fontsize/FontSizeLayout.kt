/*
 * Overlay that lets the user pick a font size with a seek bar and previews it live on a title and
 * an explanation text. The layout acts as the view and a Koin-provided FontSizePresenter supplies
 * the data: attaching to a window sets presenter.view, the get methods ask the presenter to load a
 * stored size, and the presenter calls setFontSize back. The commit methods save the current size
 * through the presenter, then pass it to the registered listener. attachTo and detachFrom add the
 * overlay to the window content frame and fade it in or out.
 */
package ru.lanrafen.android.fontsize

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.view.ViewCompat
import com.hitechrush.jaxarush.R
import org.koin.core.KoinComponent
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.addAnimationEndListener
import ru.lanrafen.android.extensions2.addOnPreDrawListener2
import ru.lanrafen.android.extensions2.getStatusBarHeight
import ru.lanrafen.android.extensions2.setTextValueOfSize

class FontSizeLayout(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), FontSizeView, KoinComponent {

    /**
     * The commit methods invoke this without a check, so setOnFontChangeListener must run before
     * either commit, or the uninitialized lateinit access throws.
     */
    private lateinit var fontChangeListener: (Int) -> Unit

    /**
     * Last size shown, written by both the seek bar callback and setFontSize; it stays 0 until one
     * of them runs.
     */
    private var fontSize = 0
    private val maxFontSize = 24
    private val minFontSize = 10
    /**
     * Resolved from Koin on first use with no synchronization, so it must only be touched from the
     * UI thread.
     */
    private val presenter: FontSizePresenter by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<FontSizePresenter>() }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_font_size, this, true)
        val view = findViewById<TextView>(ViewIds.explanation)
        view.text = String.format(context.getString(R.string.font_size_explanation), context.getString(R.string.to_lecture))
        val seekBar = findViewById<AppCompatSeekBar>(ViewIds.seekBar)
        // Seek bar progress is an offset from the minimum: max is 24 - 10 = 14, so progress 0..14
        // covers sizes 10..24.
        seekBar.max = maxFontSize - minFontSize
        seekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // Example: progress 4 gives 10 + 4 = 14, which updates the label, the preview and
                // the stored field.
                val fontSize = minFontSize + progress
                val tvFontTitle = findViewById<TextView>(ViewIds.fontSizeTextTitle)
                tvFontTitle.setTextValueOfSize(fontSize)
                val lectureDemo = findViewById<TextView>(ViewIds.explanation)
                // The float overload of TextView.setTextSize is in sp units.
                lectureDemo.textSize = fontSize.toFloat()
                this@FontSizeLayout.fontSize = fontSize
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // no-op
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // no-op
            }
        })
        // A click listener makes the overlay clickable, so taps on it are consumed rather than
        // reaching the views under it in the content frame.
        setOnClickListener(NoOpClickListener)
    }

    /**
     * Saves the size under the code-font key, then notifies the listener with the same value.
     */
    fun commitCodeFontSize() {
        presenter.saveCodeFontSize(fontSize)
        fontChangeListener.invoke(fontSize)
    }

    fun commitFontSize() {
        presenter.saveFontSize(fontSize)
        fontChangeListener.invoke(fontSize)
    }

    /**
     * Returns nothing. The loaded value arrives later through setFontSize, and only if
     * presenter.view is already set, which happens in onAttachedToWindow.
     */
    fun getCodeFontSize() {
        presenter.loadCodeFontSize()
    }

    fun getFontSize() {
        presenter.loadFontSize()
    }

    /**
     * Updates the label, the preview and the field, then moves the seek bar. A changed progress
     * fires onProgressChanged, which for an in-range size computes the same value again.
     */
    override fun setFontSize(fontSize: Int) {
        val tvFontTitle = findViewById<TextView>(ViewIds.fontSizeTextTitle)
        tvFontTitle.setTextValueOfSize(fontSize)
        this.fontSize = fontSize
        val demo = findViewById<TextView>(ViewIds.explanation)
        demo.textSize = fontSize.toFloat()
        findViewById<SeekBar>(ViewIds.seekBar)?.progress = fontSize - minFontSize
    }

    /**
     * The overlay goes into the window content frame, not into parent. Parent is used only to
     * compute the start position, and that happens in a pre-draw listener, once the parent has
     * been laid out.
     */
    fun attachTo(parent: ViewGroup) {
        val rootView = parent.rootView
        val content = rootView.findViewById<View>(android.R.id.content) as ViewGroup
        content.addView(this)
        addOnPreDrawListener2(this) { setupInitialPosition(parent) }
    }

    /**
     * Fades out over 500 ms and then removes the overlay from the content frame. Removal is
     * skipped if parent has left the window by then.
     */
    fun detachFrom(parent: ViewGroup) {
        val animator = ViewCompat.animate(this).alpha(0f).setDuration(500)
        animator.addAnimationEndListener {
            if (parent.isAttachedToWindow) {
                parent.rootView.findViewById<View>(android.R.id.content).let { content ->
                    (content as ViewGroup).removeView(this)
                }
            }
        }
    }

    private fun setupInitialPosition(parent: ViewGroup) {
        // Starting from alpha 0 lets the overlay fade in instead of flashing at full opacity.
        alpha = 0f
        val location = IntArray(2)
        parent.getLocationOnScreen(location)
        val yEnd = location[1] + parent.height
        // Example: parent top at y = 300 on screen, height 200, status bar 60 gives translationY =
        // 440.
        translationY = (yEnd - context.getStatusBarHeight()).toFloat()
        ViewCompat.animate(this).alpha(1f).setDuration(500)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Loads requested before this point find no view and are dropped.
        presenter.view = this
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // FontSizePresenter.detach does nothing, so the view reference is not cleared here.
        presenter.detach()
    }

    fun setOnFontChangeListener(listener: (Int) -> Unit) {
        this.fontChangeListener = listener
    }
}
