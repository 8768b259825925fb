/*
 * Fixes BasePresenter's view type to LoginBySecretKeyView and passes the scope through.
 */
package ru.lanrafen.android.ui.auth.secret

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class SecretKeyBasePresenter(scope: CoroutineScope): BasePresenter<LoginBySecretKeyView>(scope) {
}
