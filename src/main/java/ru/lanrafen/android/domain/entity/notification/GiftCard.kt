/*
 * Holds a gift card's id and guid, mapped from JSON by Moshi and passed between Android components
 * as a Parcelable.
 */
package ru.lanrafen.android.domain.entity.notification

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class GiftCard(

    @Json(name = "id")
    var id: Int = 0,

    @Json(name = "guid")
    var guid: String = ""
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(guid)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<GiftCard> {

        /**
         * Must read id then guid, matching writeToParcel's order; a null guid in the parcel throws
         * NullPointerException on !!.
         */
        override fun createFromParcel(parcel: Parcel): GiftCard =
                GiftCard(
                        parcel.readInt(),
                        parcel.readString()!!
                )

        override fun newArray(size: Int): Array<GiftCard?> =
                arrayOfNulls(size)
    }
}
