/*
 * Holds a forum question that Moshi maps from JSON keys and that Android can pass between
 * components as a Parcelable. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them. Nested User and Likes are written inline by their own writeToParcel
 * and read back through their CREATOR. The optional discussion is preceded by an int presence
 * flag. Any change to field order in one method must be made in the other, or every later field is
 * read from the wrong bytes.
 */
package ru.lanrafen.android.domain.entity.forum

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import ru.lanrafen.android.domain.entity.discussions.UserDiscussion
import ru.lanrafen.android.domain.entity.likes.Likes
import ru.lanrafen.android.domain.entity.profile.User

data class ForumQuestion(
    @Json(name = "id") var id: Int = 0,
    @Json(name = "key") var key: String = "",
    @Json(name = "title") var title: String = "",
    @Json(name = "description") var description: String = "",
    @Json(name = "content") var content: String = "",
    @Json(name = "status") var status: String = "",
    @Json(name = "visibilityStatus") var visibilityStatus: String = "",
    @Json(name = "createdTime") var createdTime: Long = 0,
    @Json(name = "updatedTime") var updatedTime: Long = 0,
    @Json(name = "userInfo") var user: User = User(),
    @Json(name = "rating") var rating: Double = 0.0,
    @Json(name = "viewsCount") var viewsCount: Int = 0,
    @Json(name = "commentsCount") var commentsCount: Int = 0,
    @Json(name = "likesInfo") var likes: Likes = Likes(),
    @Json(name = "userDiscussionInfo") var userDiscussion: UserDiscussion? = null

) : Parcelable {

    /**
     * The !! on each readString relies on writeToParcel having written only non-null strings,
     * which the non-nullable String properties ensure.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong(),
        User.CREATOR.createFromParcel(parcel),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readInt(),
        Likes.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() != 0) UserDiscussion.CREATOR.createFromParcel(parcel) else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(key)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(content)
        parcel.writeString(status)
        parcel.writeString(visibilityStatus)
        parcel.writeLong(createdTime)
        parcel.writeLong(updatedTime)
        // User and Likes have no presence flag because they are non-null, so the constructor
        // always reads them back unconditionally.
        user.writeToParcel(parcel, 0)
        parcel.writeDouble(rating)
        parcel.writeInt(viewsCount)
        parcel.writeInt(commentsCount)
        likes.writeToParcel(parcel, 0)
        // Presence flag followed by the optional discussion
        val userDiscussion = this.userDiscussion
        // The local copy is needed because a var property cannot be smart-cast. The constructor
        // reads the flag back: 1 means a UserDiscussion follows, and 0 yields null.
        if (userDiscussion != null) {
            parcel.writeInt(1)
            userDiscussion.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * The parcel holds no file descriptors, so no content flags are reported.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ForumQuestion> {
        override fun createFromParcel(parcel: Parcel): ForumQuestion = ForumQuestion(parcel)

        override fun newArray(size: Int): Array<ForumQuestion?> = arrayOfNulls(size)
    }
}
