/*
 * Abstract presenter base that binds BasePresenter to LecturesInLevelView with a coroutine scope.
 */
package ru.lanrafen.android.ui.course.levels

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class LevelBasePresenter(
        scope: CoroutineScope
) : BasePresenter<LecturesInLevelView>(scope)
