package ru.lanrafen.android.community.groups

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

/**
 * An abstract group presenter which is extended by group presenters.
 */
abstract class BaseGroupPresenter(scope: CoroutineScope) : BasePresenter<GroupsView>(scope)
