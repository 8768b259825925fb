/*
 * Specializes the shared presenter base for PostView, forwarding the given coroutine scope.
 */
package ru.lanrafen.android.ui.community.posts.post

import kotlinx.coroutines.CoroutineScope

import ru.lanrafen.android.base.BasePresenter

abstract class BasePostPresenter(scope: CoroutineScope) : BasePresenter<PostView>(scope)
