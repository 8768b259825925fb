/*
 * Holds one group member's profile and progress, with each mutable property bound by Moshi to the
 * JSON key of the same name.
 */
package ru.lanrafen.android.domain.entity.groups

import com.squareup.moshi.Json

data class GroupUser(
    @Json(name = "userId") var userId: Int,
    @Json(name = "pictureUrl") var pictureUrl: String,
    @Json(name = "displayName") var displayName: String,
    @Json(name = "level") var level: Int,
    @Json(name = "solvedTasks") var solvedTasks: Int
)
