/*
 * Extension functions for recurring UI tasks on views, toolbars, text, snackbars, chips and rating
 * bars. Most are standalone setters. The stateful ones keep their state in closures, such as the
 * last-seen scroll offsets or a pre-draw listener that removes itself. The HTML helpers chain
 * together: setTextValueOfSize builds markup with fontSizeAsText and renders it through
 * parseHtmlContent. All four snackbar helpers follow one pattern: create an empty Snackbar, strip
 * its padding and insert a custom layout as its first child.
 */
package ru.lanrafen.android.extensions2

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import androidx.core.content.ContextCompat
import androidx.core.view.ViewPropertyAnimatorCompat
import androidx.core.view.ViewPropertyAnimatorListener

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar
import com.hitechrush.jaxarush.R

import me.zhanghai.android.materialratingbar.MaterialRatingBar

import ru.lanrafen.android.html.HtmlImageGetter
import ru.lanrafen.android.html.NoopTagHandler

/**
 * Makes the text from start to its end clickable through the given span. start must lie within
 * 0..text.length, or setSpan throws; for example, "Read more" with start 5 makes only "more"
 * clickable.
 */
fun TextView.makeTextClickable(text: String, start: Int, highlightClickSpan: ClickableSpan) {
    val spannableString = SpannableString(text).apply {
        this.setSpan(highlightClickSpan, start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Отключение действия LongClick
    setOnLongClickListener(ConsumingLongClickListener)
    // Делаем возможным взаимодействие с текстом
    movementMethod = LinkMovementMethod.getInstance()
    // Устанавливает ClickableSpan
    setText(spannableString, TextView.BufferType.SPANNABLE)
}

/**
 * The cast requires this toolbar's layout params to be AppBarLayout.LayoutParams, so it must sit
 * directly in an AppBarLayout. Zero flags pin it in place.
 */
fun Toolbar.disableScrollFlags() {
    val params = layoutParams as AppBarLayout.LayoutParams
    params.scrollFlags = 0
}

fun Toolbar.enableScrollFlags() {
    val params = layoutParams as AppBarLayout.LayoutParams
    // The toolbar scrolls off with content, reappears on any downward scroll, and snaps fully
    // shown or hidden.
    val flags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
    params.scrollFlags = flags
}

/**
 * Listens on the whole tree's observer, which fires for a scroll anywhere in the tree. So it
 * reports only when this view's own offsets differ from the last ones seen. The listener is never
 * removed.
 */
fun View.setOnScrollChangeListener(action: (scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) -> Unit) {
    // Starts at 0, so the first report passes 0,0 as the old offsets even if the view began
    // scrolled.
    var lastScrollX = 0
    var lastScrollY = 0
    viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {
            if (lastScrollX != scrollX || lastScrollY != scrollY) {
                action(scrollX, scrollY, lastScrollX, lastScrollY)
                // Updated after the callback, so the action still receives the previous values as
                // old offsets.
                lastScrollX = scrollX
                lastScrollY = scrollY
            }
        }
    })
}

fun TextView.setDrawableLeft(drawableRes: Int) {
    // Takes a drawable resource ID; 0 leaves the top, right and bottom sides empty.
    setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0)
}

fun AppCompatActivity.setupToolbar(toolbar: Toolbar) {
    this.setSupportActionBar(toolbar)
    val ab = supportActionBar
    if (ab != null) {
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setDisplayShowTitleEnabled(false)
    }
}

fun View.visible() {
    this.visibility = View.VISIBLE
}

fun View.invisible() {
    this.visibility = View.INVISIBLE
}

fun View.gone() {
    this.visibility = View.GONE
}

fun View.isVisible() = this.visibility == View.VISIBLE

fun ViewGroup.inflate(layoutRes: Int): View {
    // attachToRoot is false, so the parent's layout params apply, but the caller must add the
    // returned view itself.
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}

fun View.showKeyboard() {
    (this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
}

fun View.hideKeyboard() {
    val inputMethod = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethod.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Runs the action once, after layout and before the next draw, when sizes are measured.
 */
fun View.addOnPreDrawListener(action: () -> Unit) {
    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // Removed before the action runs, so a redraw triggered by the action does not call it
            // again.
            viewTreeObserver.removeOnPreDrawListener(this)
            action()
            // Returning false cancels the current frame's drawing.
            return false
        }
    })
}

/**
 * Same behavior as the extension, with the view passed explicitly.
 */
fun addOnPreDrawListener2(view: View, action: () -> Unit) = view.addOnPreDrawListener(action)

/**
 * The action is tied to onAnimationEnd only; cancel and start do nothing. Returns this for chaining.
 */
fun ViewPropertyAnimatorCompat.addAnimationEndListener(action: () -> Unit): ViewPropertyAnimatorCompat {
    // setListener replaces any listener already set on this animator.
    setListener(object : ViewPropertyAnimatorListener {
        override fun onAnimationEnd(view: View?) {
            action()
        }

        override fun onAnimationCancel(view: View?) {}

        override fun onAnimationStart(view: View?) {}
    })

    return this
}

fun TextView.setTextValueOfSize(fontSize: Int) {
    // Label, colon, then the size name wrapped in a font tag colored by the resolved color int.
    // Passing false to fontSizeAsText leaves the name uncapitalized.
    text = parseHtmlContent("${context.getString(R.string.setting_text_size)}: " +
            "<font color='${ContextCompat.getColor(context, R.color.font_size_value)}'>" +
            fontSizeAsText(fontSize, false) +
            "</font>")
}

fun TextView.parseHtmlContent(content: String): Spanned {
    // API 24 and later use the overload with mode flags; older versions use the deprecated one.
    // Both get an image getter bound to this TextView and a tag handler.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(
                content,
                Html.FROM_HTML_MODE_LEGACY,
                HtmlImageGetter(this.context, this),
                NoopTagHandler()
        )
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(
                content,
                HtmlImageGetter(this.context, this),
                NoopTagHandler()
        )
    }
}

fun TextView.fontSizeAsText(size: Int, notContainNbsp: Boolean): String {
    // Maps size ranges to names. For example, 12 gives small, 16 medium and 20 large; anything
    // outside 10..24, such as 9 or 30, falls back to medium.
    val sizeText = when (size) {
        in 10..13 -> context.getString(R.string.font_size_small)
        in 14..18 -> context.getString(R.string.font_size_medium)
        in 19..24 -> context.getString(R.string.font_size_large)
        else -> context.getString(R.string.font_size_medium)
    }
    // true uppercases only the first letter; false returns the string unchanged.
    return if (notContainNbsp) sizeText.capitalize() else sizeText
}

fun AppCompatActivity.getToolbarHeight(): Int {
    val tv = TypedValue()
    // Resolves the theme's actionBarSize and converts the complex dimension to pixels with the
    // display metrics; returns 0 if the attribute does not resolve.
    return if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
        TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
    } else 0
}

fun View.showErrorSnackbar(text: String) {
    // Made with empty text because the visible content comes from the custom layout added below.
    val snackbar = Snackbar.make(this, "", Snackbar.LENGTH_LONG)
    val snackbarView = snackbar.view as Snackbar.SnackbarLayout
    val customView = View.inflate(this.context, R.layout.layout_snackbar_error, null)
    customView.findViewById<TextView>(R.id.snackbarText).text = text
    snackbarView.setPadding(0, 0, 0, 0)
    // Index 0 puts the custom view ahead of the built-in message view. The zero padding above lets
    // it fill the bar.
    snackbarView.addView(customView, 0)
    snackbar.show()
}

fun View.showSuccessSnackbar(text: String) {
    val snackbar = Snackbar.make(this, "", Snackbar.LENGTH_LONG)
    val snackbarView = snackbar.view as Snackbar.SnackbarLayout
    val customView = View.inflate(this.context, R.layout.layout_snackbar_success, null)
    customView.findViewById<TextView>(R.id.snackbarText).text = text
    snackbarView.setPadding(0, 0, 0, 0)
    snackbarView.addView(customView, 0)
    snackbar.show()
}

fun View.showImmediateUpdateCancelSnackbar(update: () -> Unit) {
    // Indefinite, so the bar stays until the button dismisses it.
    val snackbar = Snackbar.make(this, "", Snackbar.LENGTH_INDEFINITE)
    val snackbarView = snackbar.view as Snackbar.SnackbarLayout
    val customView = View.inflate(this.context, R.layout.layout_snackbar_immediate_update, null)
    val btnUpdate = customView.findViewById<TextView>(R.id.snackbarUpdateButton)
    btnUpdate.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Dismissed before update runs, so the bar is gone even if update navigates away or
            // throws.
            snackbar.dismiss()
            update()
        }
    })
    snackbarView.setPadding(0, 0, 0, 0)
    snackbarView.addView(customView, 0)
    snackbar.show()
}

fun View.showPriceSnackbar(price: Int) {
    val snackbar = Snackbar.make(this, "", Snackbar.LENGTH_LONG)
    val snackbarView = snackbar.view as Snackbar.SnackbarLayout
    val customView = View.inflate(this.context, R.layout.layout_snackbar_price, null)
    // The price is passed as a format argument to the lecture_price string.
    customView.findViewById<TextView>(R.id.snackbarPrice).text =
            context.getString(R.string.lecture_price, price)

    snackbarView.setPadding(0, 0, 0, 0)
    snackbarView.addView(customView, 0)
    snackbar.show()
}

fun Chip.styleChip() {
    // Closable and clickable but not checkable. The same chip_text color list colors both the text
    // and the close icon.
    isCloseIconVisible = true
    isClickable = true
    isCheckable = false
    setChipMinHeightResource(R.dimen.chip_group_height)
    setChipBackgroundColor(ContextCompat.getColorStateList(context, R.color.chip_background))
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    setTextColor(ContextCompat.getColor(context, R.color.chip_text))
    closeIcon = ContextCompat.getDrawable(context, R.drawable.ic_close)
    setCloseIconTint(ContextCompat.getColorStateList(context, R.color.chip_text))
}

fun MaterialRatingBar.setTint(colorFilter: ColorStateList) {
    // The same tint goes to both progress layers, so filled and partial stars look alike.
    supportProgressTintList = colorFilter
    supportSecondaryProgressTintList = colorFilter
}
