/*
 * Sends reply messages and uploads comment images through Repository, then passes each result to
 * the attached CommentReplyView. Both requests run through the inherited launchDataLoad. The view
 * is read with safe calls, so a request made before attachView still runs but its result is not
 * shown.
 */
package ru.lanrafen.android.ui.discussions.comments.reply

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository

class CommentReplyPresenter(
    private val repository: Repository,
    scope: CoroutineScope
) : ReplyPresenterBase(scope) {

    private var view: CommentReplyView? = null

    override fun getView(): CommentReplyView? = view

    fun sendReplyMessage(discussionId: Int, parentId: Int, sectionId: Int, message: String) {
        // An empty message is rejected before any request and reported to the view.
        if (message.isEmpty()) {
            view?.showEmptyReplyError()
            return
        }
        launchDataLoad(true, false) {
            val comment = repository.sendReplyMessage(discussionId, parentId, sectionId, message)
            view?.finishWithComment(comment)
        }
    }

    fun attachView(commentReplyView: CommentReplyView) {
        this.view = commentReplyView
    }

    fun uploadImage(bytes: ByteArray, imageExtension: String) {
        launchDataLoad(true, false) {
            val imageDto = repository.uploadCommentImageSource(bytes, imageExtension)
            view?.insertImageTag(imageDto, imageExtension)
        }
    }
}
