/*
 * Drives the forum question screen: each public action runs repository calls inside
 * BasePresenter's launchDataLoad and pushes the results to the attached ForumQuestionView. The
 * view lives in a nullable field set by setView, and every update goes through a safe call, so
 * results that arrive while no view is attached are dropped. Opening a question chains three
 * steps: the question, then its discussion, then the like display. The like-changing actions reuse
 * renderLikes, so the count and status are shown by one rule.
 */
package ru.lanrafen.android.ui.forum.question

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.domain.entity.likes.Likes

class ForumQuestionPresenter(
    private val repository: Repository,
    scope: CoroutineScope,
    private val preferencesManager: PreferencesManager
) : ForumQuestionBasePresenter(scope) {

    /**
     * Stays null until setView is called, and can be set back to null to detach the screen.
     */
    private var view: ForumQuestionView? = null

    override fun getView(): ForumQuestionView? = view

    fun setView(view: ForumQuestionView?) {
        this.view = view
    }

    fun loadCurrentUserId() {
        val currentId = preferencesManager.getFontSize()
        view?.showCurrentUserId(currentId)
    }

    /**
     * The count is shown every time, while the status is shown only when it is non-empty, e.g.
     * status "" with count 3 shows 3 and hides the status.
     */
    private fun renderLikes(likes: Likes) {
        view?.showLikesCount(likes.count)
        if (likes.status.isEmpty()) {
            view?.hideLikesStatus()
        } else {
            view?.showLikesStatus(likes.status)
        }
    }

    fun getForumQuestion(id: Int) {
        launchDataLoad(true, false) { fetchForumQuestion(id) }
    }

    /**
     * Same fetch as getForumQuestion; only the launchDataLoad flags differ.
     */
    fun refreshForumQuestion(id: Int) {
        launchDataLoad(false, true) { fetchForumQuestion(id) }
    }

    /**
     * The discussion is requested only after the question has loaded and been shown, so an
     * exception from getForumQuestion leaves the discussion unrequested.
     */
    internal suspend fun fetchForumQuestion(id: Int) {
        val forumQuestion = repository.getForumQuestion(id)
        view?.showForumQuestion(forumQuestion)
        fetchForumQuestionDiscussion(id)
    }

    internal suspend fun fetchForumQuestionDiscussion(id: Int) {
        val discussion = repository.getDiscussionByForumId(id)
        view?.showDiscussion(discussion)
        renderLikes(discussion.likes)
    }

    fun addDiscussionLikes(id: Int, status: String) {
        launchDataLoad(true, false) {
            val likes = repository.addDiscussionLikes(id, status)
            renderLikes(likes)
        }
    }

    fun removeDiscussionLikes(id: Int) {
        launchDataLoad(true, false) {
            val likes = repository.removeDiscussionLikes(id)
            renderLikes(likes)
        }
    }

    fun getCommentsCount(id: Int) {
        launchDataLoad(false, false) {
            val count = repository.getCommentsCount(id, false)
            view?.showCommentsCount(count)
        }
    }

    fun deleteForumQuestion(id: Int) {
        launchDataLoad(true, false) {
            val forumQuestion = repository.deleteForumQuestion(id)
            view?.showDeletedForumQuestion(forumQuestion)
        }
    }

    fun getBookmarkStatus(forumQuestionKey: String) {
        launchDataLoad(true, false) {
            if (repository.isBookmarkAdded(forumQuestionKey)) {
                view?.showBookmarked()
            } else {
                view?.showNotBookmarked()
            }
        }
    }

    /**
     * The outcome is taken from a fresh isBookmarkAdded query after addToBookmark, so the messages
     * shown reflect the repository's state after the call, not the request made.
     */
    fun updateBookmarkStatus(forumQuestionKey: String, id: Int) {
        launchDataLoad(true, false) {
            repository.addToBookmark(id)
            if (repository.isBookmarkAdded(forumQuestionKey)) {
                view?.showBookmarkAdded()
                view?.showBookmarked()
            } else {
                view?.showBookmarkRemoved()
                view?.showNotBookmarked()
            }
        }
    }

    /**
     * Only a match between the profile id and the question author's id triggers a view call, so
     * nothing is shown or hidden for other users.
     */
    fun checkAuthorOfQuestion(forumQuestion: ForumQuestion) {
        launchDataLoad(true, false) {
            val profile = repository.getProfile()
            if (profile.id == forumQuestion.user.id) {
                view?.showAuthorActions()
            }
        }
    }
}
