/*
 * Parcelable discussion mapped from same-named JSON keys; @Parcelize requires the nested Likes to
 * be Parcelable as well.
 */
package ru.lanrafen.android.domain.entity.discussions

import android.os.Parcelable

import com.squareup.moshi.Json

import kotlinx.android.parcel.Parcelize

import ru.lanrafen.android.domain.entity.likes.Likes

@Parcelize
data class Discussion(
    @Json(name = "id") var id: Int = 0,
    @Json(name = "likes") var likes: Likes = Likes(),
    @Json(name = "type") var type: String = ""
) : Parcelable
