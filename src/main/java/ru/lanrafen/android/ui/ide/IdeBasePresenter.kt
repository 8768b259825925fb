/*
 * Binds BasePresenter to IdeView so all IDE presenters share one view contract.
 */
package ru.lanrafen.android.ui.ide

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class IdeBasePresenter(scope: CoroutineScope) : BasePresenter<IdeView>(scope)
