/*
 * Abstract base tying social-auth presenters to SocialAuthView, built with a coroutine scope.
 */
package ru.lanrafen.android.ui.auth.social

import kotlinx.coroutines.CoroutineScope

import ru.lanrafen.android.base.BasePresenter

abstract class BaseSocialAuthPresenter(
        scope: CoroutineScope
) : BasePresenter<SocialAuthView>(scope)
