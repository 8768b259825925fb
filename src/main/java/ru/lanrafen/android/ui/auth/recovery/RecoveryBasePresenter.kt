/*
 * Fixes BasePresenter's view type to RecoveryView and passes the coroutine scope through
 * unchanged.
 */
package ru.lanrafen.android.ui.auth.recovery

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class RecoveryBasePresenter(
    scope: CoroutineScope,
): BasePresenter<RecoveryView>(scope) {
}
