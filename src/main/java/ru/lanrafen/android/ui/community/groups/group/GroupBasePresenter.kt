/*
 * Binds the group screen's presenters to GroupView on a given coroutine scope.
 */
package ru.lanrafen.android.ui.community.groups.group

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class GroupBasePresenter(scope: CoroutineScope) : BasePresenter<GroupView>(scope)
