/*
 * Same shape as the question bookmark but wrapping a Task: JSON keys are bound by @Json, and the
 * object round-trips through a Parcel as type, task, entityUrl, commentsCount and likes, in that
 * order on both sides.
 */
package ru.lanrafen.android.domain.entity.bookmark

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import ru.lanrafen.android.domain.entity.likes.Likes
import ru.lanrafen.android.domain.entity.tasks.Task

data class BookmarkTask(
    @Json(name = "type") var type: String = "",
    @Json(name = "entity") var entity: Task = Task(),
    @Json(name = "entityUrl") var entityUrl: String = "",
    @Json(name = "commentsCount") var commentsCount: Int = 0,
    @Json(name = "likesInfo") var likesInfo: Likes = Likes()

) : Parcelable {
    /**
     * Any change to the field order here must be mirrored in writeToParcel, or later reads pick up
     * the wrong values; the nested Task and Likes are rebuilt by their CREATORs from the same
     * Parcel position.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        Task.CREATOR.createFromParcel(parcel),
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

    companion object CREATOR : Parcelable.Creator<BookmarkTask> {
        override fun createFromParcel(parcel: Parcel): BookmarkTask {
            return BookmarkTask(parcel)
        }

        override fun newArray(size: Int): Array<BookmarkTask?> {
            return arrayOfNulls(size)
        }
    }
}
