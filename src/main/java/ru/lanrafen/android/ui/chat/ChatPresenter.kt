/*
 * Drives the chat screen: user actions run repository calls inside launchDataLoad blocks and push
 * the results to the attached ChatView. Live comment events from the STOMP socket arrive through
 * the Listener callbacks. The socket connects only in subscribeToTopics and closes in disconnect.
 * The view sits in a nullable field set through setView, and every view call is a safe call, so a
 * result that arrives while no view is attached is dropped.
 */
package ru.lanrafen.android.ui.chat

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.comments.Comment
import ru.lanrafen.android.utils.websocket.StompWebSocketClient

class ChatPresenter(
    private val repository: Repository,
    private val webSocket: StompWebSocketClient,
    scope: CoroutineScope
) : BasePresenter(scope), StompWebSocketClient.Listener {

    private var view: ChatView? = null

    /**
     * Registering in init routes socket callbacks to this presenter from construction on, possibly
     * before any view is set.
     */
    init {
        webSocket.setListener(this)
    }

    /**
     * A socket count event is handled by removing the comment with that id from the view.
     */
    override fun count(id: Int) {
        view?.removeComment(id)
    }

    override fun commentAdded(comment: Comment) {
        // A comment without a parent is a new message, otherwise it is a reply
        if (comment.answerTo == null) {
            view?.showComment(comment)
        } else {
            view?.showReply2(comment)
        }
    }

    override fun error(t: Throwable) {
        t.printStackTrace()
    }

    override fun commentUpdated(comment: Comment) {
        view?.showUpdatedComment(comment)
    }

    fun addDiscussionLikes(commentId: Int, discussionId: Int, status: String) {
        launchDataLoad(true, false) {
            val discussionLikes = repository.addCommentLikes(commentId, discussionId, status)
            view?.showLikes(discussionLikes)
        }
    }

    fun deleteComment(discussionId: Int, commentId: Int) {
        launchDataLoad(true, false) {
            // The view is updated only when the repository reports that the deletion succeeded.
            if (repository.deleteComment(discussionId, commentId)) view?.removeComment(commentId)
        }
    }

    fun getChatDiscussionCommentsCount(discussionId: Int) {
        launchDataLoad(true, false) {
            val discussion = repository.getChatDiscussion(discussionId)
            // Marking the discussion read and counting its comments use the id returned by the
            // repository, not the argument.
            repository.setReadDiscussion(discussion.id)
            view?.showDiscussion(discussion)
            val commentsCount = repository.getCommentsCount(discussion.id, false)
            view?.showCommentsCount(commentsCount)
        }
    }

    fun getCommentsCount(discussionId: Int) {
        launchDataLoad(true, false) {
            val commentsCount = repository.getCommentsCount(discussionId, false)
            view?.showCommentsCount(commentsCount)
        }
    }

    override fun getView(): ChatView? {
        return view
    }

    fun isCurrentUserComment(userId: Int): Boolean {
        return repository.getCachedUserId() == userId
    }

    fun sendNewComment(discussionId: Int, text: String) {
        // Only a zero-length string is rejected here; text made only of spaces is still sent.
        if (text.isEmpty()) {
            view?.showEmptyMessageError()
            return
        }

        launchDataLoad(true, false) {
            val newComment = repository.sendNewMessage(discussionId, text)
            view?.showComment(newComment)
        }
    }

    fun setView(view: ChatView?) {
        this.view = view
    }

    fun subscribeToTopics(topics: List<String>) {
        webSocket.connect(topics)
    }

    fun disconnect() {
        webSocket.disconnect()
    }

    fun uploadImage(bytes: ByteArray, imageExtension: String) {
        launchDataLoad(true, false) {
            val imageUrl = repository.uploadCommentImageSource(bytes, imageExtension)
            view?.showUploadedImage(imageUrl, imageExtension)
        }
    }
}
