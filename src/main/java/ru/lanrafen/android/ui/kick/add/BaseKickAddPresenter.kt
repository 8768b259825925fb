/*
 * Abstract presenter for KickAddView screens, passing its coroutine scope to BasePresenter.
 */
package ru.lanrafen.android.ui.kick.add

import kotlinx.coroutines.CoroutineScope

import ru.lanrafen.android.base.BasePresenter

abstract class BaseKickAddPresenter(scope: CoroutineScope) : BasePresenter<KickAddView>(scope)
