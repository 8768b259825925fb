/*
 * Holds a social network key, a user id and an attached flag. Moshi maps it from JSON, and it
 * travels through Parcels in a fixed field order.
 */
package ru.lanrafen.android.domain.entity.settings

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class SocialNetworkInfo(
    @Json(name = "socialNetworkKey") var socialNetworkKey: String = "",
    @Json(name = "socialUserId") var socialUserId: String = "",
    @Json(name = "isAttached") var isAttached: Boolean = false
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(socialNetworkKey)
        dest.writeString(socialUserId)
        // Stored as an int: true becomes 1 and false becomes 0. createFromParcel turns any nonzero
        // value back into true.
        dest.writeInt(if (isAttached) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SocialNetworkInfo> {
        override fun createFromParcel(parcel: Parcel): SocialNetworkInfo {
            // Reads in write order: two strings, then the int flag. Either string being null
            // throws.
            return SocialNetworkInfo(
                parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<SocialNetworkInfo?> {
            return arrayOfNulls(size)
        }
    }
}
