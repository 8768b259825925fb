/*
 * A quiz as received from the server: its identity, type, level, lesson, rating, reward and the
 * user's own UserQuiz state. It is parcelable so it can be passed as an intent extra.
 */
package ru.lanrafen.android.domain.entity.quiz

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize also writes the nested userQuiz, so UserQuiz must itself be Parcelable.
 */
@Parcelize
data class Quiz(
        @Json(name = "id") var id: Int = 0,
        @Json(name = "key") var key: String = "",
        @Json(name = "type") var type: String = "",
        @Json(name = "title") var title: String = "",
        @Json(name = "pictureUrl") var pictureUrl: String = "",
        @Json(name = "level") var level: Int = 0,
        @Json(name = "lesson") var lesson: Int = 0,
        @Json(name = "rating") var rating: Double = 0.0,
        @Json(name = "reward") var reward: Int = 0,
        @Json(name = "userQuiz") var userQuiz: UserQuiz = UserQuiz()
) : Parcelable
