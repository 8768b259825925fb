/*
 * Callbacks the bookmarks presenter uses to show or append questions, mark paging's end and toggle
 * empty states.
 */
package ru.lanrafen.android.ui.bookmarks.questions

import ru.lanrafen.android.domain.entity.questions.Question

interface BookmarksView {

    fun hideEmptyState()

    fun showEmptyState(isSearchEmptyState: Boolean)

    fun showQuestions(questions: List<Question>)

    fun appendQuestions(questions: List<Question>)

    fun showEndOfList()

}
