/*
 * Abstract base presenter that fixes its view type to FontSizeView.
 */
package ru.lanrafen.android.fontsize

import ru.lanrafen.android.ui.BasePresenter

abstract class BaseFontSizePresenter : BasePresenter<FontSizeView>
