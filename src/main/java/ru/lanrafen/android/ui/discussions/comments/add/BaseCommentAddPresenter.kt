/*
 * Abstract presenter base for the comment editor, driving a CommentAddView within a coroutine
 * scope.
 */
package ru.lanrafen.android.ui.discussions.comments.add

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BaseCommentAddPresenter(scope: CoroutineScope): BasePresenter<CommentAddView>(scope)
