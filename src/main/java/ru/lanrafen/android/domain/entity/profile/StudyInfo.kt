/*
 * Wraps one nullable study setting, mapped to JSON by Moshi, defaulting to null.
 */
package ru.lanrafen.android.domain.entity.profile

import com.squareup.moshi.Json

data class StudyInfo(
    @Json(name = "isShowRightSolutionEnabled") var isShowRightSolutionEnabled: Boolean? = null
)
