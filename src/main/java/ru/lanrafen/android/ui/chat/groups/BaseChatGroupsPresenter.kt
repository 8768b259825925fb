package ru.lanrafen.android.ui.chat.groups

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

/**
 * Базовый презентер экрана групп чата.
 */
abstract class BaseChatGroupsPresenter(scope: CoroutineScope) : BasePresenter<ChatGroupsView>(scope)
