/*
 * Holds a discussion's last time, new-comment count and bookmark flag, mapped from JSON by Moshi
 * names and passed between Android components as a Parcelable.
 */
package ru.lanrafen.android.domain.entity.discussions

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class UserDiscussion(
    @Json(name = "lastTime")
    val lastTime: Long = 0L,

    @Json(name = "newCommentsCount")
    val newCommentsCount: Int = 0,

    @Json(name = "isBookmarked")
    val isBookmarked: Boolean = false
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them: the long, the int, then an int
     * flag where any nonzero value means bookmarked.
     */
    constructor(parcel: Parcel) : this(
        lastTime = parcel.readLong(),
        newCommentsCount = parcel.readInt(),
        isBookmarked = parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(lastTime)
        parcel.writeInt(newCommentsCount)
        parcel.writeInt(if (isBookmarked) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UserDiscussion> {
        override fun createFromParcel(parcel: Parcel): UserDiscussion =
            UserDiscussion(parcel)

        override fun newArray(size: Int): Array<UserDiscussion?> =
            arrayOfNulls(size)
    }
}
