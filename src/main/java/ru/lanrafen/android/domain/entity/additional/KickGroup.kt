/*
 * Groups a list of schedules with a suspend flag and parcels them by hand. writeToParcel writes
 * the schedule count, then each schedule, then the flag as an int. Creator reads them back in
 * exactly that order, so both sides must change together.
 */
package ru.lanrafen.android.domain.entity.additional

import android.os.Parcel
import android.os.Parcelable
import ru.lanrafen.android.domain.entity.schedule.Schedule

data class KickGroup(
    var schedules: List<Schedule> = emptyList(),
    var isSuspend: Boolean = false
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(schedules.size)
        schedules.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeInt(if (isSuspend) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<KickGroup> {
        override fun createFromParcel(source: Parcel): KickGroup {
            val schedulesSize = source.readInt()
            // A count of 0 skips the loop and gives an empty list.
            val schedules = ArrayList<Schedule>(schedulesSize)
            repeat(schedulesSize) {
                schedules.add(Schedule.CREATOR.createFromParcel(source) as Schedule)
            }
            // Any nonzero int reads back as true, which matches the 1 or 0 written.
            val isSuspend = source.readInt() != 0
            return KickGroup(schedules, isSuspend)
        }

        override fun newArray(size: Int): Array<KickGroup?> {
            return arrayOfNulls(size)
        }
    }
}
