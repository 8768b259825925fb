/*
 * Abstract presenter whose view type is BookmarksView; it only hands its coroutine scope to
 * BasePresenter.
 */
package ru.lanrafen.android.ui.bookmarks.posts

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BookmarksBasePresenter(scope: CoroutineScope) : BasePresenter<BookmarksView>(scope)
