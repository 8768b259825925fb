/*
 * Display commands the forum question presenter sends to the screen, covering the question,
 * discussion, likes, comment count, bookmark and author state; each returns nothing.
 */
package ru.lanrafen.android.ui.forum.question

import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.forum.ForumQuestion

interface ForumQuestionView {
    fun showForumQuestion(forumQuestion: ForumQuestion)
    fun showDeletedForumQuestion(forumQuestion: ForumQuestion)
    fun showLikesCount(count: Int)
    fun showLikesStatus(status: String)
    fun showDiscussion(discussion: Discussion)
    fun showCommentsCount(count: Int)
    fun showAuthorActions()
    fun showBookmarked()
    fun showNotBookmarked()
    fun showBookmarkAdded()
    fun showBookmarkRemoved()
    fun hideLikesStatus()
    fun showCurrentUserId(userId: Int)
}
