/*
 * Base presenter for the forum main screen, typed to PresenterView.
 */
package ru.lanrafen.android.ui.forum.main

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class ForumBasePresenter(scope: CoroutineScope) : BasePresenter<PresenterView>(scope)
