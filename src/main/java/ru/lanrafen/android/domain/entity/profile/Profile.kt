/*
 * Holds a user's account profile as a mutable data class whose properties map to JSON keys of the
 * same name through Moshi's Json annotations.
 */
package ru.lanrafen.android.domain.entity.profile

import com.squareup.moshi.Json

/**
 * Every property has a default, so Profile() builds an empty profile: numbers start at 0, flags at
 * false, and strings empty, except statusCode, which starts as "unknown".
 */
data class Profile(

    @Json(name = "id") var id: Int = 0,
    @Json(name = "key") var key: String = "",
    @Json(name = "pictureUrl") var pictureUrl: String = "",
    @Json(name = "displayName") var displayName: String = "",
    @Json(name = "contentLanguage") var contentLanguage: String = "",
    @Json(name = "level") var level: Int = 0,
    @Json(name = "sublevel") var sublevel: Int = 0,
    @Json(name = "blackMatter") var blackMatter: Int = 0,
    @Json(name = "rating") var rating: Int = 0,
    @Json(name = "country") var country: String = "",
    @Json(name = "city") var city: String = "",
    @Json(name = "isMailSet") var isMailSet: Boolean = false,
    @Json(name = "isPasswordSet") var isPasswordSet: Boolean = false,
    @Json(name = "email") var email: String = "",
    @Json(name = "phone") var phone: String = "",
    @Json(name = "statusCode") var statusCode: String = "unknown",
    @Json(name = "statusMessage") var statusMessage: String = "",
    @Json(name = "premiumStatus") var premiumStatus: String = "",
    @Json(name = "roleStatus") var roleStatus: String = ""
)
