/*
 * Wraps a Play Billing SkuDetails as a Product. The id, price and currency code are read from the
 * details on each access. The event type and the selection and recommendation flags come from the
 * constructor. Because isSelected is a var and is used in equals and hashCode, changing it alters
 * the object's hash.
 */
package ru.lanrafen.android.ui.billing

import com.android.billingclient.api.SkuDetails

import ru.lanrafen.android.domain.entity.billing.Product

class ProductImpl(
    override val details: SkuDetails,
    override val eventType: String,
    override var isSelected: Boolean,
    override val isRecommended: Boolean
) : Product {

    override val productId: String get() = details.sku

    override val priceAmountMicros: Long get() = details.priceAmountMicros

    override val priceCurrencyCode: String get() = details.priceCurrencyCode

    /**
     * Converts micros to whole currency units; for example, 7990000 micros gives 7.99.
     */
    override val priceInCoin: Float get() = (details.priceAmountMicros / 1000000f)

    /**
     * Spreads the price over the product's weeks, e.g. 7990000 micros over 4.34524 weeks gives about 1.84.
     * A weeks value of 0.0 yields Infinity or NaN.
     */
    override fun getPriceInCoinPerWeek(weeks: Double) =
        details.priceAmountMicros / weeks / 1000000

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductImpl) return false

        // Compares all four constructor values, and comparing the details relies on
        // SkuDetails.equals.
        if (details != other.details) return false
        if (eventType != other.eventType) return false
        if (isSelected != other.isSelected) return false
        if (isRecommended != other.isRecommended) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same four fields that equals compares, so equal products hash alike.
        var result = details.hashCode()
        result = 31 * result + eventType.hashCode()
        // Booleans contribute 1 or 0 to the hash
        result = 31 * result + (if (isSelected) 1 else 0)
        result = 31 * result + (if (isRecommended) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "ProductImpl(skuDetails=$details, " +
                "eventType=$eventType, " +
                "isSelected=$isSelected, " +
                "isRecommended=$isRecommended)"
    }
}
