/*
 * Base presenter type for the bookmark-comments screen, binding BasePresenter to
 * BookmarkCommentsView.
 */
package ru.lanrafen.android.ui.bookmarks.comments

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BookmarkCommentsBasePresenter(scope: CoroutineScope) : BasePresenter<BookmarkCommentsView>(scope)
