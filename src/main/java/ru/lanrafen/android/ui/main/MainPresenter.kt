package ru.lanrafen.android.ui.main

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

/**
 * Binds the base presenter to MainView and passes the scope through unchanged.
 */
abstract class MainPresenter(
        scope: CoroutineScope,
) : BasePresenter<MainView>(scope)
