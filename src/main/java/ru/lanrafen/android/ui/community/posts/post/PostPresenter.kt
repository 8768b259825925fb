/*
 * Drives a post screen. Each public method starts a repository call through launchDataLoad and
 * pushes the result into the attached PostView. The view sits in a nullable field that setView
 * sets and getView exposes. Every callback uses a safe call, so results that arrive after the view
 * is cleared are dropped. Like and bookmark results are split into a count callback plus one of
 * two state callbacks, and restoreState is the only method that runs synchronously, reading
 * preferences directly.
 */
package ru.lanrafen.android.ui.community.posts.post

import kotlinx.coroutines.CoroutineScope

import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository

class PostPresenter(
    private val repository: Repository,
    scope: CoroutineScope,
    private val preferencesManager: PreferencesManager
) : BasePostPresenter(scope) {

    private var view: PostView? = null

    override fun getView() = view

    fun setView(view: PostView?) {
        this.view = view
    }

    /**
     * The status argument chooses between the empty and status callbacks, not the status in the
     * repository's response.
     */
    fun addDiscussionLikes(id: Int, status: String) {
        launchDataLoad(true, false) {
            val likes = repository.addDiscussionLikes(id, status)
            view?.showLikesCount(likes.count)
            if (status.isEmpty()) view?.showLikesEmpty()
            else view?.showLikesStatus(status)
        }
    }

    fun addMemberToGroup(kid: String) {
        launchDataLoad(true, false) {
            val response = repository.addMemberToGroup(kid)
            view?.showMemberAdded(response)
        }
    }

    fun getBookmarkStatus(key: String) {
        launchDataLoad(true, false) {
            val isBookmarked = repository.isBookmarkAdded(key)
            if (isBookmarked) view?.showBookmarked()
            else view?.showNotBookmarked()
        }
    }

    fun getCommentsCount(id: Int) {
        launchDataLoad(false, false) {
            val commentsCount = repository.getCommentsCount(id, false)
            view?.showCommentsCount(commentsCount)
        }
    }

    /**
     * Shows the discussion first, then its likes. It then fetches the comment count keyed by the
     * discussion's own id rather than the post id.
     */
    fun getDiscussion(id: Int) {
        launchDataLoad(true, false) {
            val discussion = repository.getDiscussionByPostId(id)
            view?.showDiscussion(discussion)

            val likes = discussion.likes
            view?.showLikesCount(likes.count)
            if (likes.status.isEmpty()) view?.showLikesEmpty()
            else view?.showLikesStatus(likes.status)

            val commentsCount = repository.getCommentsCount(discussion.id, false)
            view?.showCommentsCount(commentsCount)
            view?.showCommentsAndLikes(commentsCount, discussion.likes.count)
        }
    }

    /**
     * Passes the stored font size to showPosition.
     */
    fun restoreState() {
        val currentPosition = preferencesManager.getFontSize()
        view?.showPosition(currentPosition)
    }

    fun getPost(key: String) {
        launchDataLoad(true, false) {
            val post = repository.getPost(key)
            view?.showPost(post)
        }
    }

    fun removeDiscussionLikes(id: Int) {
        launchDataLoad(true, false) {
            val likes = repository.removeDiscussionLikes(id)
            view?.showLikesCount(likes.count)
            if (likes.status.isEmpty()) view?.showLikesEmpty()
            else view?.showLikesStatus(likes.status)
        }
    }

    /**
     * After calling addToBookmark, it re-reads the bookmark state, so the saved or removed message
     * follows what the repository now reports.
     */
    fun updateBookmarkStatus(key: String, id: Int) {
        launchDataLoad(true, false) {
            repository.addToBookmark(id)
            val isBookmarked = repository.isBookmarkAdded(key)
            if (isBookmarked) {
                view?.showBookmarkSaved()
                view?.showBookmarked()
            } else {
                view?.showBookmarkRemoved()
                view?.showNotBookmarked()
            }
        }
    }
}
