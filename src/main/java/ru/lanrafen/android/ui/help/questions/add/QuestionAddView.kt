/*
 * Callbacks through which a question add/edit presenter drives its screen: task search results,
 * the linked task's solution status, empty title or content errors, and the saved question.
 */
package ru.lanrafen.android.ui.help.questions.add

import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.tasks.TaskSolution
import ru.lanrafen.android.domain.entity.tasks.TaskTitle

interface QuestionAddView {
    fun showTaskSolution(taskSolution: TaskSolution)
    fun showTaskTitles(tasksTitle: List<TaskTitle>)
    fun showTaskSolved()
    fun showTaskNotFound()
    fun showEmptyTitleError()
    fun showEmptyContentError()
    fun loadSolution(questionId: Int, taskKey: String?)
    fun notifyQuestionSaved(question: Question)
}
