package ru.lanrafen.android.ui.question.info

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

/**
 * Fixes the base presenter's view type to FontSizeListener and passes the coroutine scope straight
 * through.
 */
abstract class ScopedQuestionPresenter(scope: CoroutineScope) : BasePresenter<FontSizeListener>(scope)
