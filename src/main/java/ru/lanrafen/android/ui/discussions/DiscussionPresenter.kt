/*
 * Connects a discussion screen to the repository and a STOMP web socket. Screen calls run
 * repository work through launchDataLoad and send results to the attached view, while socket
 * events arrive through the Listener callbacks and go to the same view. Every view call is skipped
 * while no view is set. The listener is registered at construction, subscribeTopics connects for
 * the given topics, and disconnect closes the socket.
 */
package ru.lanrafen.android.ui.discussions

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.comments.Comment
import ru.lanrafen.android.utils.websocket.StompWebSocketClient

class DiscussionPresenter(private val repository: Repository,
                          private val webSocket: StompWebSocketClient,
                          scope: CoroutineScope) : DiscussionBasePresenter(scope), StompWebSocketClient.Listener {
    private var view: DiscussionView? = null

    /**
     * Registering in init lets socket events reach this presenter before any view is attached;
     * those events are then dropped.
     */
    init { webSocket.setListener(this) }
    fun deleteComment(discussionId: Int, commentId: Int){
        launchDataLoad(true, false) {
        val b = repository.deleteComment(discussionId, commentId)
        // The comment is removed from the view only when the repository returns true.
        if (b) {
            view?.removeComment(commentId)
        }
        }
    }
    fun getCommentsCount(discussionId: Int){
     launchDataLoad(true, false) {
      val commentsCount = repository.getCommentsCount(discussionId, false)
         view?.showCommentsCount(commentsCount)
     }
    }
    override fun commentAdded(comment: Comment) {
      // A non-null answerTo marks a reply, so addReply is used and the return skips addComment.
      comment.answerTo?.let { view?.addReply(comment)
            return
      }
        view?.addComment(comment)
    }
    override fun commentUpdated(updatedComment: Comment) { view?.updateComment(updatedComment) }
    /**
     * The id from this socket event is handled as the id of a removed comment.
     */
    override fun count(id: Int) { view?.removeComment(id)  }
    override fun error(throwable: Throwable) {
        throwable.printStackTrace()
    }

    fun addDiscussionLikes(comment: Comment, userId:Int, status: String) {
        launchDataLoad(true, false) {
            val likes = repository.addCommentLikes(userId, comment.id, status)
            // The passed comment is changed in place. Any other status leaves its attributes
            // untouched, but the likes are still shown.
            when(status){
                "HELPFUL" -> {
                    comment.attributes.useful = true
                    comment.attributes.answer = false
                    view?.updateComment(comment)
                    //здесь можно запросить список лайков
                }
                "SOLUTION" -> {
                    comment.attributes.answer = true
                    comment.attributes.useful = false
                    view?.updateComment(comment)
                }
            }
            view?.showLikes(likes)
        }
    }

    override fun getView(): DiscussionView? = view

    fun setView(view: DiscussionView?) {
        this.view = view
    }

    fun subscribeTopics(topics: MutableList<String>){
        webSocket.connect(topics)
    }
    fun disconnect(){
        webSocket.disconnect()
    }
    fun isCurrentUser(userId: Int): Boolean = repository.getCachedUserId() == userId
}
