package ru.lanrafen.android.ui.discussions

import ru.lanrafen.android.domain.entity.comments.Comment
import ru.lanrafen.android.domain.entity.likes.Likes

interface DiscussionView {
    // используется при получении основного комментария (без answerTo)
    fun addComment(comment: Comment)
    // используется при получении ответа на комментарий
    fun addReply(comment: Comment)
    // количество комментариев
    fun showCommentsCount(commentsCount: Int)
    // лайки, полученные после добавления отметки к комментарию
    fun showLikes(likes: Likes)
    /**
     * Called for socket edits and after a like changes the useful and answer flags.
     */
    fun updateComment(comment: Comment)
    /**
     * Used for both confirmed deletes and socket removals.
     */
    fun removeComment(id: Int)
}
