/*
 * Base type for presenters that drive a CommentsView within a given coroutine scope.
 */
package ru.lanrafen.android.ui.discussions.comments

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BaseCommentsPresenter(scope: CoroutineScope) : BasePresenter<CommentsView>(scope)
