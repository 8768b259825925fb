package ru.lanrafen.android.course.lectures

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

/**
 * Base presenter represents lectures screen.

 * Presentation
 * */
abstract class LecturesBasePresenter constructor(scope: CoroutineScope) : BasePresenter<LecturesView>(scope)
