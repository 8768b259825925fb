/*
 * Fixes the shared base presenter's view type to TasksView for this screen.
 */
package ru.lanrafen.android.ui.bookmarks.tasks

import kotlinx.coroutines.CoroutineScope

abstract class BasePresenter(scope: CoroutineScope) :
    ru.lanrafen.android.base.BasePresenter<TasksView>(scope)
