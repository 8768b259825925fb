/*
 * Chat-specific presenter base that fixes the shared presenter's view type to ChatView.
 */
package ru.lanrafen.android.ui.chat

import kotlinx.coroutines.CoroutineScope

abstract class BasePresenter(scope: CoroutineScope) :
    ru.lanrafen.android.base.BasePresenter<ChatView>(scope) {
}
