/*
 * Carries description, teacher and premiumRequired strings through an Android Parcel, writing them
 * in a fixed order that CREATOR reads back identically.
 */
package ru.lanrafen.android.domain.entity.tasks

import android.os.Parcel
import android.os.Parcelable

data class Recommendation
     (var description: String = "",
     var teacher: String = "",
     var premiumRequired: String = ""
) : Parcelable
{
     // Requirements calls this directly to nest a recommendation inside its own parcel, so these
     // three writes must keep the order that createFromParcel expects.
     override fun writeToParcel(parcel: Parcel, flags: Int) {
          parcel.writeString(description)
          parcel.writeString(teacher)
          parcel.writeString(premiumRequired)
     }
     override fun describeContents(): Int = 0
     companion object {
          @Suppress("unused")
          @JvmField val CREATOR = object : Parcelable.Creator<Recommendation> {
               override fun createFromParcel(parcel: Parcel) = Recommendation(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
               )
               override fun newArray(size: Int): Array<Recommendation?> = arrayOfNulls(size)
          }
     }
}
