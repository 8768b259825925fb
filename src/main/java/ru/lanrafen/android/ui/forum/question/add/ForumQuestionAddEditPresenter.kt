/*
 * Checks forum question input and, only when it is valid, saves or uploads through the repository
 * inside launchDataLoad, then passes the result to the attached view. The view is a nullable field
 * set through setView, and every callback is skipped while it is null.
 */
package ru.lanrafen.android.ui.forum.question.add

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.forum.ForumQuestion

class ForumQuestionAddEditPresenter(
    private val repository: Repository,
    private val scope: CoroutineScope
) : BaseAddEditPresenter(scope) {

    private var view: ForumQuestionAddEditView? = null

    fun addForumQuestion(title: String, content: String) {
        // The title is checked before the content, so when both are empty only the title error
        // shows and no repository call is made.
        if (title.isEmpty()) {
            view?.showTitleError()
            return
        }

        if (content.isEmpty()) {
            view?.showContentError()
            return
        }

        launchDataLoad(true, false) {
            val forumQuestion: ForumQuestion = repository.addForumQuestion(title, content)
            // The view is read after the repository call returns, so a view detached in the
            // meantime receives nothing.
            view?.onQuestionSaved(forumQuestion)
        }
    }

    /**
     * Exposes the current view to the base presenter.
     */
    override fun getView(): ForumQuestionAddEditView? = view

    fun setView(view: ForumQuestionAddEditView?) {
        this.view = view
    }

    fun updateForumQuestion(id: Int, title: String, content: String) {
        if (title.isEmpty()) {
            view?.showTitleError()
            return
        }

        if (content.isEmpty()) {
            view?.showContentError()
            return
        }

        launchDataLoad(true, false) {
            val forumQuestion: ForumQuestion = repository.updateForumQuestion(id, title, content)
            view?.onQuestionSaved(forumQuestion)
        }
    }

    /**
     * Unlike the save methods, this does no input validation before the upload.
     */
    fun uploadImage(bytes: ByteArray, imageExtension: String) {
        launchDataLoad(true, false) {
            val imageSrc: String = repository.uploadArticleImageSource(bytes, imageExtension)
            view?.insertImageTag(imageSrc)
        }
    }

}
