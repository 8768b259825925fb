/*
 * Quest record whose properties map onto JSON keys through Moshi annotations, made Parcelable by
 * Parcelize so it can be passed between Android components.
 */
package ru.lanrafen.android.domain.entity.quests

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

/**
 * Only pictureUrl lacks a default, so every construction must supply it; the other eleven
 * properties fall back to zero or an empty string.
 */
@Parcelize
data class Quest(
        @Json(name = "id") var id: Int = 0,
        @Json(name = "key") var key: String = "",
        @Json(name = "pictureUrl") var pictureUrl: String,
        @Json(name = "title") var title: String = "",
        @Json(name = "description") var description: String = "",
        @Json(name = "content") var content: String = "",
        @Json(name = "price") var price: Int = 0,
        @Json(name = "userStatus") var userStatus: String = "",
        @Json(name = "userLevel") var userLevel: Int = 0,
        @Json(name = "levelsCompleted") var levelsCompleted: Int = 0,
        @Json(name = "userLesson") var userLesson: Int = 0,
        @Json(name = "levelsCount") var levelsCount: Int = 0
) : Parcelable
