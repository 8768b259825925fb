/*
 * Holds one discussion comment mapped from JSON: its id and message, plus a nullable owner and
 * entityInfo, parcelled through Parcelize.
 */
package ru.lanrafen.android.domain.entity.notification

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize
import ru.lanrafen.android.domain.entity.profile.User

@Parcelize
data class DiscussionCommentInfo(
    @Json(name = "id") var id: Int = 0,
    @Json(name = "owner") var owner: User? = null,
    @Json(name = "message") var message: String = "",
    @Json(name = "entityInfo") var entityInfo: DiscussionEntity? = null
) : Parcelable
