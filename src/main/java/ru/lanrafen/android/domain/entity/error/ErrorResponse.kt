/*
 * Maps an error JSON body to fields by Moshi names; recommendation and premiumRequired may be
 * null, while the other strings default to empty.
 */
package ru.lanrafen.android.domain.entity.error

import com.squareup.moshi.Json

data class ErrorResponse(
    @Json(name =  "code")
    var code: String = "",
    @Json(name = "message")
    var message: String = "",
    @Json(name = "recommendation")
    var recommendation: String? = null,
    @Json(name = "developerMessage")
    var developerMessage: String = "",
    @Json(name = "premiumRequired")
    var premiumRequired: String? = null,
)
