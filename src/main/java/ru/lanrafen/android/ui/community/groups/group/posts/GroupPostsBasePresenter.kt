/*
 * Abstract presenter base for the group posts screen, binding BasePresenter to GroupPostsView.
 */
package ru.lanrafen.android.ui.community.groups.group.posts

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class GroupPostsBasePresenter(scope: CoroutineScope) :
    BasePresenter<GroupPostsView>(scope) {
}
