/*
 * Builds an appcompat popup menu by hand: items are added through getMenu, selections reach the
 * listener given to setMenuListener, and show displays the popup anchored to the given view with
 * item icons forced on.
 */
package ru.lanrafen.android.popupmenu

import android.annotation.SuppressLint
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import com.hitechrush.jaxarush.R

/**
 * MenuBuilder and MenuPopupHelper are restricted to the appcompat library, hence the lint
 * suppression.
 */
@SuppressLint("RestrictedApi")
class PopupMenuWrapper(context: Context, anchor: View) {

    private val menu = MenuBuilder(context).apply {
        setCallback(object : MenuBuilder.Callback {
            // false.apply runs the listener and still returns false, reporting the item to
            // MenuBuilder as not handled.
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem) = false.apply {
                menuListener.invoke(item)
            }
            override fun onMenuModeChange(menu: MenuBuilder) = Unit
        })
    }
    private val popup = MenuPopupHelper(
        ContextThemeWrapper(context, R.style.PopupMenuStyle),
        menu, anchor, false, R.attr.popupMenuStyle, 0
    ).apply { setGravity(0); setForceShowIcon(true) }

    fun getMenu(): Menu = menu

    /**
     * Read only when an item is selected, so it must be set before the menu is shown.
     */
    private lateinit var menuListener: (MenuItem) -> Unit

    fun setMenuListener(listener: (MenuItem) -> Unit) {
        menuListener = listener
    }

    fun show() {
        popup.show()
    }
}
