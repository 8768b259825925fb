/*
 * Binds BasePresenter to ForumQuestionView and passes the given coroutine scope straight through.
 */
package ru.lanrafen.android.ui.forum.question

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class ForumQuestionBasePresenter(scope: CoroutineScope) : BasePresenter<ForumQuestionView>(scope)
