/*
 * Declares an empty abstract presenter base typed to BookmarksView that only passes its coroutine
 * scope to BasePresenter.
 */
package ru.lanrafen.android.ui.bookmarks.lectures

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BookmarksBasePresenter(scope: CoroutineScope) : BasePresenter<BookmarksView>(scope) {

}
