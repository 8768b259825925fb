/*
 * Wraps one language string that Moshi maps from JSON and that is written to and read from a
 * Parcel as its only field.
 */
package ru.lanrafen.android.domain.entity.settings

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class MeLanguageManage(
    @Json(name = "language") var language: String = ""
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(language)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MeLanguageManage> {
        override fun createFromParcel(parcel: Parcel): MeLanguageManage {
            // A null string in the parcel throws here.
            return MeLanguageManage(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<MeLanguageManage?> {
            return arrayOfNulls(size)
        }
    }
}
