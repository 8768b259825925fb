/*
 * Holds the "accountsSocialNetworks" string list, whose Kotlin default is an empty list.
 */
package ru.lanrafen.android.domain.entity.auth

import com.squareup.moshi.Json

data class ApplicationPublicProperties(
    @Json(name = "accountsSocialNetworks")
    val accountsSocialNetworks: List<String> = listOf()
)
