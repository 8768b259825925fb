/*
 * Common base for posts presenters: it ties BasePresenter to PostsView and passes the coroutine
 * scope through.
 */
package ru.lanrafen.android.groups.posts

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BasePostsPresenter(scope: CoroutineScope) : BasePresenter<PostsView>(scope)
