/*
 * One-callback view contract through which a presenter delivers the code font size.
 */
package ru.lanrafen.android.ui.ide.code

interface PreferencesView {

    fun showFontSize(fontSize: Int)
}
