/*
 * Holds two JSON flags for a comment, answer and useful, and parcels them as a pair of ints in
 * that order.
 */
package ru.lanrafen.android.domain.entity.comments

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class Attributes(
    @Json(name = "answer") var answer: Boolean = false,
    @Json(name = "useful") var useful: Boolean = false
) : Parcelable {
    /**
     * Any nonzero int reads back as true, so the 1 or 0 written below round-trips each flag; for
     * example answer=true, useful=false is stored as 1 then 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt() != 0
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(if (answer) 1 else 0)
            writeInt(if (useful) 1 else 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Attributes> {
        override fun createFromParcel(parcel: Parcel): Attributes {
            return Attributes(parcel)
        }

        override fun newArray(size: Int): Array<Attributes?> {
            return arrayOfNulls(size)
        }
    }
}
