/*
 * Moshi-mapped wrapper for the "application" JSON object, defaulting to an empty
 * ApplicationPublicProperties.
 */
package ru.lanrafen.android.domain.entity.auth

import com.squareup.moshi.Json

data class AppGeneralInfo(
    @Json(name = "application")
    var application: ApplicationPublicProperties = ApplicationPublicProperties()
)
