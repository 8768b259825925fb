/*
 * LectureLevel pairs a level id with its title, mapped from JSON by Moshi and parcelled as an int
 * followed by a string, which createFromParcel reads in that order.
 */
package ru.lanrafen.android.domain.entity.lectures

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class LectureLevel(

    @Json(name = "id")
    var id: Int = 0,

    @Json(name = "title")
    var title: String = ""

) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(id)
            writeString(title)
        }
    }

    companion object CREATOR : Parcelable.Creator<LectureLevel> {
        override fun createFromParcel(parcel: Parcel) =
                parcel.run {
                    // Lecture writes these two values inline after its presence marker, so the
                    // field order here must stay fixed.
                    LectureLevel(
                            readInt(),
                            readString()!!
                    )
                }
        override fun newArray(size: Int) = arrayOfNulls<LectureLevel>(size)
    }
}
