/*
 * Models a comment from JSON, with its author, an optional addressee, flags, likes and an optional
 * list of replies that are themselves Comments, and parcels the whole tree. Each optional part is
 * preceded by a 1 or 0 presence int, and the reply list also by its size, so the Parcel
 * constructor must consume ints exactly where writeToParcel emits them.
 */
package ru.lanrafen.android.domain.entity.comments

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import ru.lanrafen.android.domain.entity.likes.Likes
import ru.lanrafen.android.domain.entity.profile.User

data class Comment(
    @Json(name = "id") var id: Int = 0,
    @Json(name = "time") var time: Long = 0,
    @Json(name = "message") var message: String = "",
    @Json(name = "owner") var owner: User = User(),
    @Json(name = "answerTo") var answerTo: User? = null,
    @Json(name = "attributes") var attributes: Attributes = Attributes(),
    @Json(name = "parentCommentId") var parentCommentId: Int = 0,
    @Json(name = "childrenComments") var childrenComments: MutableList<Comment>? = null,
    @Json(name = "likes") var likes: Likes = Likes()
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString()!!,
        User.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() != 0) User.CREATOR.createFromParcel(parcel) else null,
        Attributes.CREATOR.createFromParcel(parcel),
        parcel.readInt(),
        if (parcel.readInt() != 0) {
            val size = parcel.readInt()
            ArrayList<Comment>(size).apply {
                repeat(size) { add(Comment.CREATOR.createFromParcel(parcel)) }
            }
        } else null,
        Likes.CREATOR.createFromParcel(parcel)
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(id)
            writeLong(time)
            writeString(message)
            owner.writeToParcel(this, 0)

            // The property is copied into a local so that the null check can smart-cast it, which
            // a mutable property does not allow.
            val answerTo = this@Comment.answerTo
            if (answerTo != null) {
                writeInt(1)
                answerTo.writeToParcel(this, 0)
            } else
                writeInt(0)

            attributes.writeToParcel(this, 0)
            writeInt(parentCommentId)

            // An empty list still writes 1 and then 0 and comes back as an empty ArrayList, while
            // null writes only 0 and comes back as null.
            childrenComments?.let {
                writeInt(1)
                writeInt(it.size)
                for (comment in it) {
                    comment.writeToParcel(this, 0)
                }
            } ?: writeInt(0)

            likes.writeToParcel(this, 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Comment> {
        override fun createFromParcel(parcel: Parcel): Comment {
            return Comment(parcel)
        }

        override fun newArray(size: Int): Array<Comment?> {
            return arrayOfNulls(size)
        }
    }


}
