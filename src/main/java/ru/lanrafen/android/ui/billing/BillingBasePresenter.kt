/*
 * Base type for presenters that drive a BillingView within a coroutine scope.
 */
package ru.lanrafen.android.ui.billing

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BillingBasePresenter(scope: CoroutineScope) : BasePresenter<BillingView>(scope)
