/*
 * Models a bookmarked group post as decoded by Moshi, with the bookmark's type, link, comment
 * count and likes. It packs these into a Parcel field by field so the Creator can rebuild the
 * object.
 */
package ru.lanrafen.android.domain.entity.bookmark

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.likes.Likes

data class BookmarkPost(
        @Json(name = "type")
        var type: String = "",

        @Json(name = "entity")
        var entity: Post = Post(),

        @Json(name = "entityUrl")
        var entityUrl: String = "",

        @Json(name = "commentsCount")
        var commentsCount: Int = 0,

        @Json(name = "likesInfo")
        var likesInfo: Likes = Likes()
) : Parcelable {
    class Creator : Parcelable.Creator<BookmarkPost> {
        override fun createFromParcel(source: Parcel) = BookmarkPost(
                source.readString()!!,
                Post.CREATOR.createFromParcel(source),
                source.readString()!!,
                source.readInt(),
                Likes.CREATOR.createFromParcel(source)
        )

        /**
         * Slots in the returned array start as null until they are filled.
         */
        override fun newArray(size: Int): Array<BookmarkPost?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order of writes here fixes the parcel layout that createFromParcel reads back.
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
        val CREATOR: Parcelable.Creator<BookmarkPost> = Creator()
    }
}
