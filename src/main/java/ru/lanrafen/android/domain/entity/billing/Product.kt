/*
 * Contract for a purchasable product, with its price in micros and in coins, currency, event type
 * and opaque details; isSelected is its only mutable property.
 */
package ru.lanrafen.android.domain.entity.billing

interface Product {
    var isSelected: Boolean
    val isRecommended: Boolean
    val productId: String
    val priceAmountMicros: Long
    val priceInCoin: Float
    val priceCurrencyCode: String
    val eventType: String
    val details: Any

    fun getPriceInCoinPerWeek(weeks: Double): Double
}
