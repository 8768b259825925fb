/*
 * A comment record with id, time, message text, owning user, attributes, likes and entity info,
 * read from JSON through Moshi field names and passed between Android components as a Parcelable.
 */
package ru.lanrafen.android.domain.entity.bookmark

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize
import ru.lanrafen.android.domain.entity.comments.Attributes
import ru.lanrafen.android.domain.entity.comments.EntityInfo
import ru.lanrafen.android.domain.entity.likes.Likes
import ru.lanrafen.android.domain.entity.profile.User

@Parcelize
data class BookmarkComment(
    @Json(name = "id")
    var id: Int = 0,
    @Json(name = "time")
    var time: Long = 0,
    @Json(name = "message")
    var message: String = "",
    @Json(name = "owner")
    var owner: User = User(),
    @Json(name = "attributes")
    var attributes: Attributes = Attributes(),
    @Json(name = "likes")
    var likes: Likes = Likes(),
    @Json(name = "entityInfo")
    var entityInfo: EntityInfo = EntityInfo()
) : Parcelable
