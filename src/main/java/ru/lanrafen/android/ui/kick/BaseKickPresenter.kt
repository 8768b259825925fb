/*
 * Abstract presenter base for the kick screen, typed to KickView with a coroutine scope.
 */
package ru.lanrafen.android.ui.kick

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BaseKickPresenter(scope: CoroutineScope) : BasePresenter<KickView>(scope) {
}
