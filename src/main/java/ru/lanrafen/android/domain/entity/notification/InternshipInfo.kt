package ru.lanrafen.android.domain.entity.notification

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class InternshipInfo(

    @Json(name = "id")
    var id: Int = 0,

    @Json(name = "externalId")
    var externalId: Int = 0,

    @Json(name = "userInternship")
    var userInternship: UserInternshipInfo? = null

) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(externalId)
        // presence flag, then the nested object
        val userInternship = userInternship
        if (userInternship != null) {
            dest.writeInt(1)
            dest.writeParcelable(userInternship, 0)
        } else {
            dest.writeInt(0)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<InternshipInfo> {

        /**
         * Reads in write order: id, externalId, then the flag. A nonzero flag means the nested
         * object follows in this parcel; zero yields null.
         */
        override fun createFromParcel(parcel: Parcel): InternshipInfo =
                InternshipInfo(
                        parcel.readInt(),
                        parcel.readInt(),
                        if (parcel.readInt() != 0) parcel.readParcelable(UserInternshipInfo::class.java.classLoader) else null
                )

        override fun newArray(size: Int): Array<InternshipInfo?> =
                arrayOfNulls(size)
    }
}
