/*
 * Runs the question add/edit screen: it checks title and content, asks the repository to create or
 * update a question, fetch a task's solution or search task titles, and passes each result to the
 * attached view. The view is held in a nullable field set through setView, and every callback uses
 * a safe call, so results that arrive while no view is attached are dropped. Add, update and
 * search run through the base presenter's launchDataLoad, while the solution lookup launches on
 * scope and handles its own errors.
 */
package ru.lanrafen.android.ui.help.questions.add

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.lanrafen.android.base.BaseView
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.core.ErrorMessages.parseErrorCode

class QuestionAddEditPresenter(private val repository: Repository, val scope: CoroutineScope) : QuestionAddBasePresenter(scope) {

    private var view: QuestionAddView? = null

    override fun getView(): QuestionAddView? {
        return view
    }

    fun setView(view: QuestionAddView?) {
        this.view = view
    }

    /**
     * Title is checked before content, so when both are empty only the title error is shown and no
     * request is sent.
     */
    fun addQuestion(title: String, content: String, taskKey: String?, enabledFix: Boolean?) {
        when {
            title.isEmpty() -> view?.showEmptyTitleError()
            content.isEmpty() -> view?.showEmptyContentError()
            else -> {
                launchDataLoad(true, false) {
                    val newQuestion = repository.addQuestion(title, content, taskKey, enabledFix)
                    // The view is asked to load the solution for the new question's id before it
                    // is told the question was saved.
                    view?.loadSolution(newQuestion.id, taskKey)
                    view?.notifyQuestionSaved(newQuestion)
                }
            }
        }
    }

    fun getTaskSolution(key: String) {
        scope.launch {
            // The view may be unset, and then every call on it is skipped.
            val baseView = view as BaseView?
            try {
                baseView?.showContent()
                val solution = repository.getTaskSolution(key)
                view?.showTaskSolution(solution)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                if (e is HttpException) {
                    val body = e.response()
                    // Only a 400 response is turned into a screen message, chosen by the code
                    // parsed from its error body; other HTTP failures and unmatched codes only
                    // print the stack trace.
                    if (body != null && body.code() == 400) {
                        val errorBody = body.errorBody()?.string() ?: ""
                        when (parseErrorCode(errorBody)) {
                            "TASK_SAVE_NOT_FOUND" -> view?.showTaskNotFound()
                            "QUESTION_TASK_SOLVED" -> view?.showTaskSolved()
                        }
                    }
                } else {
                    baseView?.let { handleError(it, e) }
                }
            } finally {
                baseView?.cancelRequests()
            }
        }
    }

    fun searchTaskTitles(query: String, limit: Int) {
        launchDataLoad(true, false) {
            val taskTitles = repository.searchTaskTitles(query, limit)
            view?.showTaskTitles(taskTitles)
        }
    }

    fun updateQuestion(id: Int, title: String, content: String, taskKey: String?, enabledFix: Boolean?) {
        when {
            title.isEmpty() -> view?.showEmptyTitleError()
            content.isEmpty() -> view?.showEmptyContentError()
            else -> {
                launchDataLoad(true, false) {
                    val updatedQuestion = repository.updateQuestion(id, title, content, taskKey, enabledFix)
                    view?.notifyQuestionSaved(updatedQuestion)
                }
            }
        }
    }

}
