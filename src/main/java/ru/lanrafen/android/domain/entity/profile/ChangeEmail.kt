/*
 * Carries one string that Moshi reads and writes under the JSON key newValue.
 */
package ru.lanrafen.android.domain.entity.profile

import com.squareup.moshi.Json

data class ChangeEmail(
    @Json(name = "newValue") var newValue: String = ""
)
