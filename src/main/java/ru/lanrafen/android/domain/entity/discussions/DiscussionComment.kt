/*
 * Comment inside a discussion, mapped from JSON by the @Json names and, unlike Discussion, not
 * Parcelable. Every field has a default, allowing construction with no arguments.
 */
package ru.lanrafen.android.domain.entity.discussions

import com.squareup.moshi.Json

import ru.lanrafen.android.domain.entity.comments.Attributes
import ru.lanrafen.android.domain.entity.profile.User

data class DiscussionComment(
    @Json(name = "id") var id: Int = 0,
    @Json(name = "time") var time: Long = 0,
    @Json(name = "message") var message: String = "",
    @Json(name = "owner") var user: User = User(),
    @Json(name = "attributes") var attributes: Attributes = Attributes(),
    @Json(name = "discussionId") var discussionId: Int = 0,
    @Json(name = "entityType") var entityType: String = "",
    @Json(name = "entityTitle") var entityTitle: String = ""
)
