/*
 * Common base for presenters that drive a BookmarkSearchView, built on a coroutine scope.
 */
package ru.lanrafen.android.ui.bookmarks.questions.forum

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BaseSearchPresenter(
    scope: CoroutineScope
) : BasePresenter<BookmarkSearchView>(scope)
