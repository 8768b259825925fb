/*
 * Task record whose properties map onto JSON keys through Moshi, made Parcelable by Parcelize so
 * it can travel in an Android Bundle or Intent.
 */
package ru.lanrafen.android.domain.entity.questions

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

/**
 * Every property has a default, so TaskInfo() with no arguments gives a record of zeros and empty
 * strings.
 */
@Parcelize
data class TaskInfo(
        @Json(name = "id") var id: Int = 0,
        @Json(name = "key") var key: String = "",
        @Json(name = "title") var title: String = "",
        @Json(name = "questKey") var questKey: String = "",
        @Json(name = "level") var level: Int = 0,
        @Json(name = "lessonKey") var lessonKey: String = "",
        @Json(name = "lesson") var lesson: Int = 0,
        @Json(name = "type") var type: String = ""
) : Parcelable
