/*
 * Forwards an Int offset to the editor fragment's applyToFragments, and does nothing when there is
 * no editor fragment.
 */
package ru.lanrafen.android.ui.ide

import androidx.appcompat.widget.Toolbar

internal class ToolbarScrollHandler(private val toolbar: Toolbar, private val activity: IDEActivity) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        activity.editorFragment()?.applyToFragments(offset)
    }
}
