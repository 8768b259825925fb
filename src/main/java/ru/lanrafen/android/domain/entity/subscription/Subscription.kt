/*
 * Describes one subscription as received in JSON: each property is bound by Moshi's @Json
 * annotation to the key of the same name, and every property is a mutable var with a default
 * value.
 */
package ru.lanrafen.android.domain.entity.subscription

import com.squareup.moshi.Json

/**
 * Because every constructor parameter has a default, an instance can be created with no arguments.
 */
data class Subscription
    (
    @Json(name = "id") var id: Int = -1,
    @Json(name = "key") var key: String = "",
    @Json(name = "pictureUrl") var pictureUrl: String = "",
    @Json(name = "title") var title: String = "",
    @Json(name = "description") var description: String = "",
    @Json(name = "priceMonth") var priceMonth: Int = 0,
    @Json(name = "priceYear") var priceYear: Int = 0,
    @Json(name = "rating") var rating: Int = 0,
    @Json(name = "endDate") var endDate: Long = 0,
    @Json(name = "daysLeft") var daysLeft: Int = 0,
    @Json(name = "status") var status: String = "",
    @Json(name = "autobillingStatus") var autobillingStatus: Boolean = false,
    @Json(name = "canChangeAutobillingStatus") var canChangeAutobillingStatus: Boolean = false,
    @Json(name = "canPause") var canPause: Boolean = false,
    @Json(name = "canContinue") var canContinue: Boolean = false
)
