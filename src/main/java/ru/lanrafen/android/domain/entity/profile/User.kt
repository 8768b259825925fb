/*
 * Holds a user's profile, read from JSON through Moshi field names and passed between Android
 * components as a Parcelable. writeToParcel and Creator.createFromParcel share one field order,
 * which together forms the parcel format, and CREATOR is how Android and nesting types such as
 * Question rebuild a User.
 */
package ru.lanrafen.android.domain.entity.profile

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class User (
    @Json(name = "id")          var id: Int = 0,
    @Json(name = "key")         var key: String = "",
    @Json(name = "pictureUrl")  var pictureUrl: String = "",
    @Json(name = "displayName") var displayName: String = "",
    @Json(name = "country")     var country: String = "",
    @Json(name = "city")        var city: String = "",
    @Json(name = "level")       var level: Int = 0,
    @Json(name = "sublevel")    var sublevel: Int = 0,
    @Json(name = "subscription")var subscription: String = ""
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Ints and strings are written in declaration order, which createFromParcel mirrors read for
     * read; changing one side without the other shifts every later value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.id)
        dest.writeString(this.key)
        dest.writeString(this.pictureUrl)
        dest.writeString(this.displayName)
        dest.writeString(this.country)
        dest.writeString(this.city)
        dest.writeInt(this.level)
        dest.writeInt(this.sublevel)
        dest.writeString(this.subscription)
    }

    class Creator : Parcelable.Creator<User> {
        override fun createFromParcel(source: Parcel): User {
            return User(
                id = source.readInt(),
                key = source.readString()!!,
                pictureUrl = source.readString()!!,
                displayName = source.readString()!!,
                country = source.readString()!!,
                city = source.readString()!!,
                level = source.readInt(),
                sublevel = source.readInt(),
                subscription = source.readString()!!
            )
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which is where Android's Parcelable
         * mechanism looks for it.
         */
        @JvmField
        val CREATOR = Creator()
    }
}
