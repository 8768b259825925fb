/*
 * Ties the shared presenter base, built on a coroutine scope, to the quests screen's view
 * contract.
 */
package ru.lanrafen.android.quests

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class AbstractQuestsPresenter(scope: CoroutineScope) : BasePresenter<QuestsView>(scope)
