/*
 * Holds a schedule entry that Moshi maps from JSON and that Android passes between components as a
 * Parcelable. time counts minutes from midnight and is split into hours and minutes on demand.
 */
package ru.lanrafen.android.domain.entity.schedule

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class Schedule(
    @Json(name = "id") var id: Int = -1,
    @Json(name = "time")  // время в минутах от 00:00 до начала
    var time: Int = 0,
    @Json(name = "dayOfWeek")
    var dayOfWeek: String = ""
) : Parcelable {

    fun getHours(): Int {
        // Integer division, so time 135 gives 2.
        return time / 60
    }

    fun getMinutes(): Int {
        // Minutes left after whole hours, so time 135 gives 15.
        return time % 60
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(time)
        dest.writeString(dayOfWeek)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Schedule> {
        override fun createFromParcel(parcel: Parcel): Schedule {
            // Reads the fields in the order writeToParcel writes them; a null dayOfWeek throws.
            return Schedule(
                parcel.readInt(), parcel.readInt(), parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Schedule?> {
            return arrayOfNulls(size)
        }
    }
}
