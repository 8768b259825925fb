/*
 * Plain JSON-mapped record of an entity's id, url, title and type; defaults allow construction
 * with no arguments.
 */
package ru.lanrafen.android.domain.entity.discussions

import com.squareup.moshi.Json

data class Entity(
    @Json(name = "id") var id: Int = 0,
    @Json(name = "url") var url: String = "",
    @Json(name = "title") var title: String = "",
    @Json(name = "type") var type: String = ""
)
