/*
 * Holds one achievement as parsed from JSON and passes it between Android components as a
 * Parcelable. Every field has a default, and the parcel format writes the fields in declaration
 * order.
 */
package ru.lanrafen.android.domain.entity.achievements

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class Achievement (
    @Json(name = "id")
    val id: Int = 0,
    @Json(name = "key")
    val key: String = "",
    @Json(name = "title")
    val title: String = "",
    @Json(name = "description")
    val description: String = "",
    @Json(name = "iconUrl")
    val iconUrl: String = "",
    @Json(name = "pictureUrl")
    val pictureUrl: String = "",
    @Json(name = "rating")
    val rating: Int = 0,
    @Json(name = "status")
    val status: String = "",
    @Json(name = "completedPoints")
    val completedPoints: Int = 0,
    @Json(name = "totalPoints")
    val totalPoints: Int = 0,
    @Json(name = "isReported")
    val isReported: Boolean = false
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them; the !! holds because the
     * strings written are never null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt() != 0,
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(key)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(iconUrl)
        parcel.writeString(pictureUrl)
        parcel.writeInt(rating)
        parcel.writeString(status)
        parcel.writeInt(completedPoints)
        parcel.writeInt(totalPoints)
        // The Boolean travels as an int, 1 for true and 0 for false, and is decoded by the != 0
        // test in the parcel constructor.
        parcel.writeInt(if (isReported) 1 else 0)
    }

    /**
     * Android reads the static CREATOR field to rebuild instances, and naming the companion
     * CREATOR supplies it.
     */
    companion object CREATOR : Parcelable.Creator<Achievement> {

        override fun createFromParcel(source: Parcel) = Achievement(source)

        /**
         * Returns an array of nulls of the given size for the framework to fill.
         */
        override fun newArray(size: Int) = arrayOfNulls<Achievement>(size)
    }
}
