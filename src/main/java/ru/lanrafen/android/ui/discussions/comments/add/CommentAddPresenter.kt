/*
 * Sends new comments, edits existing ones and uploads comment images through the repository,
 * running each request via launchDataLoad and handing results to the attached view, if any.
 */
package ru.lanrafen.android.ui.discussions.comments.add

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository

class CommentAddPresenter(
    private val repository: Repository,
    scope: CoroutineScope
) : BaseCommentAddPresenter(scope) {

    /**
     * Null until setView is called; every view callback here is skipped while it is null.
     */
    private var view: CommentAddView? = null

    override fun getView() = view

    fun setView(view: CommentAddView?) {
        this.view = view
    }

    fun sendNewMessage(id: Int, message: String) {
        // An empty message never reaches the repository, but a whitespace-only one does, since
        // only emptiness is checked.
        if (message.isEmpty()) {
            view?.showEmptyReplyError()
            return
        }
        launchDataLoad(true, false) {
            val comment = repository.sendNewMessage(id, message)
            view?.finishWithNewComment(comment)
        }
    }

    fun sendUpdateMessage(
        id: Int,
        typeId: Int,
        message: String
    ) {
        if (message.isEmpty()) {
            view?.showEmptyReplyError()
            return
        }
        launchDataLoad(true, false) {
            val comment = repository.sendUpdateMessage(id, typeId, message)
            view?.finishWithEditedComment(comment)
        }
    }

    fun uploadImage(bytes: ByteArray, imageExtension: String) {
        launchDataLoad(true, false) {
            val path = repository.uploadCommentImageSource(bytes, imageExtension)
            // The view gets the returned path together with the same extension.
            view?.insertImageTag(path, imageExtension)
        }
    }
}
