/*
 * Callbacks a presenter uses to update the bookmarks list: results, empty state and the end of
 * paging.
 */
package ru.lanrafen.android.ui.bookmarks.questions.forum

import ru.lanrafen.android.domain.entity.forum.ForumQuestion

interface BookmarkSearchView {
    fun clearResults()
    fun showEmptyView(show: Boolean)
    fun showQuestions(forumQuestions: List<ForumQuestion>)
    fun hideEmptyView()
    fun appendQuestions(forumQuestions: List<ForumQuestion>)
}
