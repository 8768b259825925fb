package ru.lanrafen.android.domain.entity.likes

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

/**
 * Defaults give count 0 and an empty status when JSON omits them.
 */
@Parcelize
data class Likes(
    @Json(name = "count") var count: Int = 0,
    @Json(name = "status") var status: String = ""
) : Parcelable
