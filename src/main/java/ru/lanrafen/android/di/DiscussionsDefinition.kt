package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.discussions.DiscussionPresenter
import ru.lanrafen.android.utils.websocket.StompWebSocketClient

/**
 * Also needs a StompWebSocketClient definition besides Repository and CoroutineScope, or resolution throws.
 */
val DiscussionsDefinition: Function2<Scope, DefinitionParameters, DiscussionPresenter> = { scope ,_ ->DiscussionPresenter(scope.get<Repository>(),scope.get<StompWebSocketClient>(),scope.get<CoroutineScope>())}
