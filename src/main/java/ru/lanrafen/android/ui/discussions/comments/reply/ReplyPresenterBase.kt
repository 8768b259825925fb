package ru.lanrafen.android.ui.discussions.comments.reply

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

/**
 * Abstract presenter tied to CommentReplyView; it hands its coroutine scope to BasePresenter.
 */
abstract class ReplyPresenterBase constructor(
    scope: CoroutineScope
) : BasePresenter<CommentReplyView>(scope)
