/*
 * A FrameLayout that inflates a search field with a search icon and a close icon. It keeps the
 * field's start padding and the icons' visibility in step with the field's text and focus. A
 * pre-draw listener picks the padding from the text alone. The text callback toggles the close
 * icon and forwards each change to one optional listener. The focus listener swaps the search icon
 * out and narrows the padding.
 */
package ru.lanrafen.android.widgets.search

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.app_search_view.view.*
import ru.lanrafen.android.extensions2.addWithEmptyTextChanged
import ru.lanrafen.android.extensions2.addOnPreDrawListener
import ru.lanrafen.android.extensions2.dpToPixels
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.showKeyboard
import ru.lanrafen.android.extensions2.visible

class AppSearchView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Single slot: a later setOnTextChangedListener replaces the earlier one. Until one is set,
     * text changes only toggle the close icon.
     */
    private var onTextChangedListener: ((String) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.app_search_view, this, true)

        // Converted once at init and truncated by toInt. For example, at density 2.0, 32dp gives
        // 64px and 4dp gives 8px.
        val startPaddingCommon = context.dpToPixels(32f).toInt()
        val startPaddingMinimal = context.dpToPixels(4f).toInt()
        val topPadding = context.dpToPixels(16f).toInt()
        val endPaddingCommon = context.dpToPixels(16f).toInt()
        val bottomPaddingCommon = context.dpToPixels(16f).toInt()
        // Chooses padding by text only, so on the next draw pass it can replace padding the focus
        // listener set.
        searchEditText.addOnPreDrawListener {
            // Start padding depends on whether the field holds text
            if (searchEditText.text?.isEmpty() == true) {
                searchEditText.setPadding(
                    startPaddingCommon,
                    topPadding,
                    endPaddingCommon,
                    bottomPaddingCommon
                )
                closeIcon.invisible()
            } else {
                searchEditText.setPadding(
                    startPaddingMinimal,
                    topPadding,
                    endPaddingCommon,
                    bottomPaddingCommon
                )
                // Taking focus here also fires the focus listener below, which hides the search
                // icon and shows the keyboard.
                searchEditText.requestFocus()
                closeIcon.visible()
            }
        }

        searchEditText.addWithEmptyTextChanged { text ->
            if (text.isEmpty()) {
                closeIcon.invisible()
            } else {
                closeIcon.visible()
            }
            // On any text change
            onTextChangedListener?.invoke(text)
        }
        closeIcon.setOnClickListener {
            closeIcon.invisible()
            searchEditText.setText("")
        }
        // Narrow start padding while focused, since the search icon is hidden and no longer needs
        // room.
        searchEditText.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                searchIcon.invisible()
                searchEditText.setPadding(startPaddingMinimal, topPadding, endPaddingCommon, bottomPaddingCommon)
                v.showKeyboard()
            } else {
                searchEditText.setPadding(startPaddingCommon, topPadding, endPaddingCommon, bottomPaddingCommon)
                searchIcon.visible()
            }
        }
    }

    /**
     * Stores the callback that receives the field's text after the close-icon update.
     */
    fun setOnTextChangedListener(l: (String) -> Unit) {
        onTextChangedListener = l
    }
}
