/*
 * Carries a bookmarked lecture from the JSON payload, mapped by Moshi names, together with its
 * type, link, comment count and likes. It can be passed between Android components as a
 * Parcelable.
 */
package ru.lanrafen.android.domain.entity.bookmark

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.likes.Likes

data class BookmarkLecture(

        @Json(name = "type")
        var type: String = "",

        @Json(name = "entity")
        var entity: Lecture = Lecture(),

        @Json(name = "entityUrl")
        var entityUrl: String = "",

        @Json(name = "commentsCount")
        var commentsCount: Int = 0,

        @Json(name = "likesInfo")
        var likesInfo: Likes = Likes(),

        ) : Parcelable {
    class Creator : Parcelable.Creator<BookmarkLecture> {
        /**
         * readString()!! throws if null was stored for type or entityUrl.
         */
        override fun createFromParcel(source: Parcel) = BookmarkLecture(
                source.readString()!!,
                Lecture.CREATOR.createFromParcel(source),
                source.readString()!!,
                source.readInt(),
                Likes.CREATOR.createFromParcel(source)
        )

        override fun newArray(size: Int): Array<BookmarkLecture?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The lecture and likes are written inline through their own writeToParcel rather than
     * writeParcelable, so no class name is stored. The Creator must therefore call Lecture.CREATOR
     * and Likes.CREATOR at these same positions.
     */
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
        val CREATOR: Parcelable.Creator<BookmarkLecture> = Creator()
    }
}
