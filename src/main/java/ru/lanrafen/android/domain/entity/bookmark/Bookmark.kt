/*
 * Parcelable, Moshi-mapped bookmark holding its type, entity URL, comment count and nested likes
 * info.
 */
package ru.lanrafen.android.domain.entity.bookmark

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize
import ru.lanrafen.android.domain.entity.likes.Likes

/**
 * Every field has a default, so a no-argument constructor is generated.
 */
@Parcelize
data class Bookmark(
    @Json(name = "type")
    var type: String = "",
    @Json(name = "entityUrl")
    var entityUrl: String = "",
    @Json(name = "commentsCount")
    var commentsCount: Int = 0,
    @Json(name = "likesInfo")
    var likesInfo: Likes = Likes()
) : Parcelable
