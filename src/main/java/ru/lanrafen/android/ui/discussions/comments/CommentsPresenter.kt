/*
 * Loads comments for an item from the repository and hands each page to an optional view. Initial,
 * paging and refresh loads all go through getComments, which also switches the view's loading
 * indicator by whether the page came back empty.
 */
package ru.lanrafen.android.ui.discussions.comments

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.comments.Comment

class CommentsPresenter(private val repository: Repository, scope: CoroutineScope) : BaseCommentsPresenter(scope) {

    private var view: CommentsView? = null

    override fun getView() = view

    fun setView(view: CommentsView?) {
        this.view = view
    }

    private suspend fun getComments(id: Int, order: String, offset: Int, lastTime: String, lastCommentId: String): List<Comment> {
        val comments = repository.getComments(id, order, offset, lastTime, lastCommentId)

        // An empty page hides the loading indicator and a non-empty one shows it; each view call
        // is skipped while no view is set.
        if (comments.isEmpty()) {
            view?.hideLoading()
        } else {
            view?.showLoading()
        }

        return comments
    }

    /**
     * Initial and refresh loads pass empty lastTime and lastCommentId, while paging passes the
     * values its caller supplies.
     */
    fun loadComments(id: Int, order: String, offset: Int) = launchDataLoad(true, false) {
        val comments = getComments(id, order, offset, "", "")
        view?.setComments(comments)
    }

    fun pagingComments(id: Int, order: String, offset: Int, lastTime: String, lastCommentId: String) = launchDataLoad(false, false) {
        val comments = getComments(id, order, offset, lastTime, lastCommentId)

        // For POPULAR each page replaces the whole list; any other order appends the page to what
        // the view already shows.
        if (order == "POPULAR") {
            view?.setComments(comments)
        } else {
            view?.addComments(comments)
        }
    }

    fun refreshComments(id: Int, order: String, offset: Int) = launchDataLoad(false, true) {
        val comments = getComments(id, order, offset, "", "")
        view?.setComments(comments)
    }
}
