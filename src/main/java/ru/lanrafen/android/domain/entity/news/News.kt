/*
 * Describes one news item mapped from JSON by Moshi names, with its author as a nested User and a
 * Long time that defaults to zero.
 */
package ru.lanrafen.android.domain.entity.news

import com.squareup.moshi.Json
import ru.lanrafen.android.domain.entity.profile.User

data class News(
    @Json(name = "id") var id: Int = 0,
    @Json(name = "type") var type: String = "",
    @Json(name = "title") var title: String = "",
    @Json(name = "description") var description: String = "",
    @Json(name = "time") var time: Long = 0,
    @Json(name = "user") var user: User = User()
)
