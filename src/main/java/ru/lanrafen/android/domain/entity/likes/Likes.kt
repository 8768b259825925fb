/*
 * Holds a like count and status, mapped from JSON by Moshi field names and parcelled by
 * hand-written Parcelable code.
 */
package ru.lanrafen.android.domain.entity.likes

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class Likes(
    @Json(name = "count") var count: Int = 0,
    @Json(name = "status") var status: String = ""
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeString(status)
    }

    companion object CREATOR : Parcelable.Creator<Likes> {
        /**
         * Reads the fields in the order writeToParcel wrote them; a null status throws here.
         */
        override fun createFromParcel(parcel: Parcel) = Likes(parcel.readInt(), parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<Likes>(size)
    }
}
