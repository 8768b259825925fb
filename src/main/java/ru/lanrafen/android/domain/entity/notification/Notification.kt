/*
 * Holds one notification, read from JSON by Moshi and passed between Android components as a
 * Parcelable. Each property takes the JSON key named in its @Json; scalars default to zero, empty
 * or false, and the nested objects default to null.
 */
package ru.lanrafen.android.domain.entity.notification

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize
import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.profile.User
import ru.lanrafen.android.domain.entity.questions.Question

/**
 * Nothing here ties type to a payload: any mix of the nullable objects may be set, or none at all.
 * Each nested class must be one that Parcelize can write.
 */
@Parcelize
data class Notification(
    @Json(name = "id")
    var id: Int = 0,

    @Json(name = "quantity")
    var quantity: Int = 0,

    @Json(name = "title")
    var title: String = "",

    @Json(name = "description")
    var description: String = "",

    @Json(name = "time")
    var time: Long = 0,

    @Json(name = "isRead")
    var isRead: Boolean = false,

    @Json(name = "type")
    var type: String = "",

    @Json(name = "sender")
    var sender: User? = null,

    @Json(name = "user")
    var user: User? = null,

    @Json(name = "internship")
    var internship: InternshipInfo? = null,

    @Json(name = "comment")
    var comment: DiscussionCommentInfo? = null,

    @Json(name = "question")
    var question: Question? = null,

    @Json(name = "group")
    var group: Group? = null,

    @Json(name = "app")
    var app: AppShortInfo? = null,

    @Json(name = "forumQuestion")
    var forumQuestion: ForumQuestion? = null,

    @Json(name = "post")
    var post: Post? = null,

    @Json(name = "giftCard")
    var giftCard: GiftCard? = null
) : Parcelable
