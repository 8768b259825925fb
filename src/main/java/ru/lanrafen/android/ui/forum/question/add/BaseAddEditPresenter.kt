/*
 * Abstract presenter base typed to ForumQuestionAddEditView, handing its coroutine scope to
 * BasePresenter.
 */
package ru.lanrafen.android.ui.forum.question.add

import kotlinx.coroutines.CoroutineScope

import ru.lanrafen.android.base.BasePresenter

abstract class BaseAddEditPresenter(
    scope: CoroutineScope
) : BasePresenter<ForumQuestionAddEditView>(scope) {

}
