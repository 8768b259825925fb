/*
 * Callback through which a presenter delivers a font size to its view.
 */
package ru.lanrafen.android.ui.question.info

interface FontSizeListener {
    fun onFontSizeChanged(fontSize: Int)
}
