/*
 * Presenter base typed to BookmarksView, passing its coroutine scope to BasePresenter.
 */
package ru.lanrafen.android.ui.bookmarks.questions

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BookmarksPresenterBase(scope: CoroutineScope) : BasePresenter<BookmarksView>(scope)
