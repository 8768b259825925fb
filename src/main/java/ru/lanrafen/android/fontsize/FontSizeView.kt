/*
 * Callback the presenter uses to push a loaded size into its view.
 */
package ru.lanrafen.android.fontsize

interface FontSizeView {
    fun setFontSize(fontSize : Int)
}
