/*
 * Purchase record in which subscriptionId is optional and defaults to an empty string.
 */
package ru.lanrafen.android.domain.entity.billing

class PurchaseInfo (
    val type: String,
    val productId: String,
    val purchaseToken: String,
    val subscriptionId: String = ""
)
