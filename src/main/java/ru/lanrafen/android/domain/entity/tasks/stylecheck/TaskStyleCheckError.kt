/*
 * Describes one style-check finding decoded by Moshi, with its place in the source given by file
 * name, line and column.
 */
package ru.lanrafen.android.domain.entity.tasks.stylecheck

import com.squareup.moshi.Json

/**
 * The JSON key for falureKey uses that exact spelling, so changing the annotation's name stops the
 * field from being filled.
 */
data class TaskStyleCheckError(
    @Json(name = "fileName") var fileName: String = "",
    @Json(name = "source") var source: String = "",
    @Json(name = "falureKey") var falureKey: String = "", // sic!
    @Json(name = "severity") var severity: String = "",
    @Json(name = "line") var line: Long = 0L,
    @Json(name = "column") var column: Long = 0L,
    @Json(name = "message") var message: String = "",
    @Json(name = "premiumRequired") var premiumRequired: String = ""
)
