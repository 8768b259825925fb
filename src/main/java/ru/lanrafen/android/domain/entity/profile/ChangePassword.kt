/*
 * Pairs an old and a new string, mapped by Moshi to oldValue and newValue.
 */
package ru.lanrafen.android.domain.entity.profile

import com.squareup.moshi.Json

data class ChangePassword (
    @Json(name = "oldValue") var oldValue: String = "",
    @Json(name = "newValue") var newValue: String = ""
    )
