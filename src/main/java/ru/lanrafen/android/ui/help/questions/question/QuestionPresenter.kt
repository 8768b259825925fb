/*
 * Drives one question screen. Each public method starts one job through launchDataLoad from the
 * base presenter, awaits repository calls, then pushes the results to the attached view. The view
 * lives in a nullable field set by setView, and every call on it is null-safe, so results that
 * arrive after the view is detached are dropped. getQuestion chains several dependent repository
 * calls in a fixed order within one job.
 */
package ru.lanrafen.android.ui.help.questions.question

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository

class QuestionPresenter(private val repository: Repository, scope: CoroutineScope) : QuestionBasePresenter(scope) {

    /**
     * Pass null to setView to detach; pending jobs then skip all UI updates.
     */
    private var view: QuestionView? = null

    override fun getView() = view

    fun setView(view: QuestionView?) {
        this.view = view
    }

    /**
     * Удалить вопрос указанный по идентификатору
     */
    fun deleteQuestion(id: Int) {
        launchDataLoad(true, false) {
            val question = repository.deleteQuestion(id)
            view?.showDeletedQuestion(question)
        }
    }

    /**
     * Проверить является ли [key] вопроса закладкой
     */
    fun getBookmarkStatus(key: String) {
        launchDataLoad(true, false) {
            if (repository.isBookmarkAdded(key)) {
                view?.showBookmarked()
            } else {
                view?.showNotBookmarked()
            }
        }
    }

    /**
     * Получить количество комментариев.
     */
    fun getCommentsCount(discussionId: Int) {
        launchDataLoad(false, false) {
            val count = repository.getCommentsCount(discussionId, false)
            view?.showCommentsCount(count)
        }
    }

    /**
     * Запросить вопрос.
     *
     * @param id идентификатор вопроса.
     */
    fun getQuestion(id: Int) {
        launchDataLoad(true, false) {
            val question = repository.getQuestion(id)
            val profile = repository.getProfile()

            // Owner controls are shown only when the current profile id equals the author's id;
            // nothing here hides them otherwise.
            if (profile.id == question.userInfo.id) {
                view?.showOwnerControls()
            }
            view?.showQuestion(question)
            if (question.taskSolution == null) view?.showNoTaskSolution() else view?.showTaskSolution()

            // Runs after the question loads because it is looked up by question.id, and the
            // discussion's id in turn feeds the comment count.
            val discussion = repository.getDiscussionByQuestionId(question.id)
            view?.showDiscussion(discussion)
            val count = repository.getCommentsCount(discussion.id, false)
            view?.showCommentsCount(count)
        }
    }

    /**
     * Отметить вопрос, как решеный
     */
    fun markQuestionAsSolved(id: Int) {
        launchDataLoad(true, false) {
            val question = repository.markQuestionAsSolved(id)
            view?.showSolvedQuestion(question)
        }
    }

    /**
     * Добавить/удалить из закладок вопрос с идентификатором [questionId]
     */
    fun updateBookmarkStatus(key: String, questionId: Int) {
        launchDataLoad(true, false) {
            // Uses questionId, while the check below uses key; the messages follow the status
            // re-read after this call, not what was requested.
            repository.addToBookmark(questionId)
            if (repository.isBookmarkAdded(key)) {
                view?.showBookmarkAddedMessage()
                view?.showBookmarkControls()
                view?.showBookmarked()
            } else {
                view?.showBookmarkRemovedMessage()
                view?.showNotBookmarked()
            }
        }
    }
}
