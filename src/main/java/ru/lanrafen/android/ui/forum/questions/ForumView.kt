/*
 * Callbacks a questions presenter uses to replace or append questions, toggle the empty view and
 * mark the last page.
 */
package ru.lanrafen.android.ui.forum.questions

import ru.lanrafen.android.domain.entity.forum.ForumQuestion

interface ForumView {
    fun hideEmptyView()

    fun showQuestions(forumQuestions: List<ForumQuestion>)

    fun onEndReached()

    fun showEmptyState(show: Boolean)

    fun addQuestions(forumQuestions: List<ForumQuestion>)
}
