/*
 * Fixes BasePresenter's view type to AchievementsView and passes the coroutine scope through.
 */
package ru.lanrafen.android.ui.achievements

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class AchievementsBasePresenter(scope: CoroutineScope) : BasePresenter<AchievementsView>(scope)
