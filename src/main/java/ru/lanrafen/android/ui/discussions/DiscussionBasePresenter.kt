package ru.lanrafen.android.ui.discussions

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

// Базовый presenter для обсуждений
abstract class DiscussionBasePresenter(scope: CoroutineScope) : BasePresenter<DiscussionView>(scope)
