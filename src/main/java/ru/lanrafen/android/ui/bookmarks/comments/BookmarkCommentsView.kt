/*
 * Callbacks the bookmark-comments presenter uses to drive the screen: list contents, empty state,
 * end of paging, and opening a comment's discussion.
 */
package ru.lanrafen.android.ui.bookmarks.comments

import ru.lanrafen.android.domain.entity.bookmark.BookmarkComment
import ru.lanrafen.android.domain.entity.discussions.Discussion

interface BookmarkCommentsView {

    fun appendComments(comments: List<BookmarkComment>)

    fun showEmptyView(isSearch: Boolean)

    fun hideEmptyView()

    fun setComments(comments: List<BookmarkComment>)

    fun showEndOfList()

    fun openDiscussion(comment: BookmarkComment, discussion: Discussion)
}
