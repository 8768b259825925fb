/*
 * Screen actions a billing presenter may call: show subscription, base view, consume purchase.
 */
package ru.lanrafen.android.ui.billing

import ru.lanrafen.android.domain.entity.subscription.Subscription

interface BillingView {
    fun showSubscription(subscription: Subscription)
    fun showBaseView()
    fun consumePurchase(purchaseToken: String)
}
