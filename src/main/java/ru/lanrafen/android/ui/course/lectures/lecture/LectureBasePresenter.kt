/*
 * Abstract presenter base that binds BasePresenter to LectureView and passes the coroutine scope
 * up.
 */
package ru.lanrafen.android.ui.course.lectures.lecture

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class LectureBasePresenter(
        scope: CoroutineScope
) : BasePresenter<LectureView>(scope)
