/*
 * Screen callbacks driven by the presenter: question lists are replaced or appended, empty results
 * are reported separately, and task titles are shown for search.
 */
package ru.lanrafen.android.questions.list

import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.tasks.TaskTitle

interface QuestionsView {

    fun appendQuestions(list: List<Question>)

    fun showEmptyState()

    fun showContent()

    fun showQuestions(list: List<Question>)

    fun showNoQuestions(isFiltered: Boolean)

    fun showTaskTitles(list: List<TaskTitle>)
}
