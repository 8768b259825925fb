/*
 * Request body holding a schedule time and day, with no id.
 */
package ru.lanrafen.android.domain.entity.schedule

import com.squareup.moshi.Json

data class ScheduleRequest(
    @Json(name = "time") var time: Int = 0,
    @Json(name = "dayOfWeek") val dayOfWeek: String = ""
)
