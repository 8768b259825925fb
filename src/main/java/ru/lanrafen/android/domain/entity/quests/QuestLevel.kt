/*
 * A quest level as the server sends it in JSON (names mapped by Moshi), parcelable so it can
 * travel in intents. Missing JSON fields keep the zero or empty defaults.
 */
package ru.lanrafen.android.domain.entity.quests

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

@Parcelize
data class QuestLevel(
        @Json(name = "id") var id: Long = 0,
        @Json(name = "level") var level: Int = 0,
        @Json(name = "title") var title: String = "",
        @Json(name = "pictureUrl") var pictureUrl: String = "",
        @Json(name = "coverUrl") var coverUrl: String = "",
        @Json(name = "userStatus") var userStatus: String = "",
        @Json(name = "userLesson") var userLesson: Int = 0,
        @Json(name = "lessonsCount") var lessonsCount: Int = 0
) : Parcelable
