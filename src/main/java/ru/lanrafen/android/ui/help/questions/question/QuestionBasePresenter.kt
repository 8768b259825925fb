package ru.lanrafen.android.ui.help.questions.question

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

/**
 * Базовый класс для [QuestionPresenter].
 */
abstract class QuestionBasePresenter(scope: CoroutineScope) : BasePresenter<QuestionView>(scope)
