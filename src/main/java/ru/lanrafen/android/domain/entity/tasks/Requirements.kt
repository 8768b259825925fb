/*
 * Holds a task's requirements bound to JSON keys via Moshi and parcels them as three strings, an
 * int flag and, when the flag is 1, an inline Recommendation; createFromParcel must read that same
 * sequence.
 */
package ru.lanrafen.android.domain.entity.tasks

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class Requirements
    (@Json(name = "status") var status: String = "",
     @Json(name = "description") var description: String = "",
     @Json(name = "premiumRequired") var premiumRequired: String = "",
     @Json(name = "recommendation") var recommendation: Recommendation?= null
) : Parcelable
{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with (parcel) {
            writeString(status)
            writeString(description)
            writeString(premiumRequired)
            // presence flag for the optional recommendation
            if (recommendation != null) {
                writeInt(1)
                // Needs the safe call because a mutable property cannot be smart-cast after the
                // null check; the object is written inline, so the reader calls
                // Recommendation.CREATOR directly.
                recommendation?.writeToParcel(parcel, 0)
            } else {
                writeInt(0);
            }
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @Suppress("unused")
        @JvmField val CREATOR = object : Parcelable.Creator<Requirements> {
            // A flag of 1 reads the nested Recommendation; 0 yields null.
            override fun createFromParcel(parcel: Parcel) = Requirements(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() != 0) Recommendation.CREATOR.createFromParcel(parcel) else null
            )
            override fun newArray(size: Int): Array<Requirements?> = arrayOfNulls(size)
        }
    }
}
