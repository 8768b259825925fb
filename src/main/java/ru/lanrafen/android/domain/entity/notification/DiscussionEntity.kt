/*
 * Holds a discussion's id, url and title, mapped from JSON keys of the same names by Moshi and
 * carried between Android components as a Parcelable.
 */
package ru.lanrafen.android.domain.entity.notification

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class DiscussionEntity(

    @Json(name = "id")
    var id: Int = 0,

    @Json(name = "url")
    var url: String = "",

    @Json(name = "title")
    var title: String = ""
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(url)
        dest.writeString(title)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DiscussionEntity> {

        /**
         * Reads fields in the order writeToParcel wrote them (id, then url, then title); a null
         * string read back throws on !!.
         */
        override fun createFromParcel(parcel: Parcel): DiscussionEntity =
                DiscussionEntity(
                        parcel.readInt(),
                        parcel.readString()!!,
                        parcel.readString()!!
                )

        override fun newArray(size: Int): Array<DiscussionEntity?> =
                arrayOfNulls(size)
    }
}
