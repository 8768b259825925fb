/*
 * Common base for presenters whose view is a WebViewContract, tied to a coroutine scope.
 */
package ru.lanrafen.android.ui.webview

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BaseWebViewPresenter(scope: CoroutineScope) : BasePresenter<WebViewContract>(scope)
