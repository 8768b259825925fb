/*
 * Base presenter for the questions screen, bound to ForumView and a coroutine scope.
 */
package ru.lanrafen.android.ui.forum.questions

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BaseForumPresenter(
        scope: CoroutineScope
) : BasePresenter<ForumView>(scope)
