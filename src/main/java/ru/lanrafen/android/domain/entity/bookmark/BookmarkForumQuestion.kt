/*
 * Holds one bookmarked forum question as Moshi reads it from JSON, with the bookmark's type, link,
 * comment count and likes around it, and moves it through a Parcel. writeToParcel and the Creator
 * handle the five fields in one fixed order. They nest the question and the likes through their
 * own writeToParcel and CREATOR, without class names, so both sides must change together.
 */
package ru.lanrafen.android.domain.entity.bookmark

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.domain.entity.likes.Likes

data class BookmarkForumQuestion(
        @Json(name = "type")
        var type: String = "",

        @Json(name = "entity")
        var entity: ForumQuestion = ForumQuestion(),

        @Json(name = "entityUrl")
        var entityUrl: String = "",

        @Json(name = "commentsCount")
        var commentsCount: Int = 0,

        @Json(name = "likesInfo")
        var likesInfo: Likes = Likes(),
        ) : Parcelable {
    class Creator : Parcelable.Creator<BookmarkForumQuestion> {
        /**
         * Reads in write order: type, question, entityUrl, commentsCount, likes. Moving one field
         * would shift every later read.
         */
        override fun createFromParcel(source: Parcel) = BookmarkForumQuestion(
                source.readString()!!,
                ForumQuestion.CREATOR.createFromParcel(source),
                source.readString()!!,
                source.readInt(),
                Likes.CREATOR.createFromParcel(source)
        )

        override fun newArray(size: Int): Array<BookmarkForumQuestion?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(type)
            entity.writeToParcel(this, 0)
            writeString(entityUrl)
            writeInt(commentsCount)
            likesInfo.writeToParcel(this, 0)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookmarkForumQuestion> = Creator()
    }
}
