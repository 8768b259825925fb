/*
 * Holds a bookmarked question decoded from JSON, each field bound to its key by @Json, and carries
 * it between Android components as a Parcelable. The parcel stores bare values, so writeToParcel
 * and the Parcel constructor must keep one field order, with the nested Question and Likes written
 * inline by their own writeToParcel.
 */
package ru.lanrafen.android.domain.entity.bookmark

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import ru.lanrafen.android.domain.entity.likes.Likes
import ru.lanrafen.android.domain.entity.questions.Question

data class BookmarkQuestion(
    @Json(name = "type") var type: String = "",
    @Json(name = "entity") var entity: Question = Question(),
    @Json(name = "entityUrl") var entityUrl: String = "",
    @Json(name = "commentsCount") var commentsCount: Int = 0,
    @Json(name = "likesInfo") var likesInfo: Likes = Likes()

) : Parcelable {
    /**
     * Reads in writeToParcel's order; the !! holds because type and entityUrl are non-null and so
     * are never written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        Question.CREATOR.createFromParcel(parcel),
        parcel.readString()!!,
        parcel.readInt(),
        Likes.CREATOR.createFromParcel(parcel)
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(type)
            entity.writeToParcel(this, 0)
            writeString(entityUrl)
            writeInt(commentsCount)
            likesInfo.writeToParcel(this, 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<BookmarkQuestion> {
        override fun createFromParcel(parcel: Parcel): BookmarkQuestion {
            return BookmarkQuestion(parcel)
        }

        override fun newArray(size: Int): Array<BookmarkQuestion?> {
            return arrayOfNulls(size)
        }
    }
}
