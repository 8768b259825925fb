/*
 * Holds a task's condition HTML, user solution and requirement statuses, read from JSON by Moshi
 * and passed between Android components as a hand-written Parcelable. writeToParcel writes the
 * condition, the nested UserSolution, then a requirement count and each entry; createFromParcel
 * reads them in that same order, so a field added or moved must change both sides.
 */
package ru.lanrafen.android.domain.entity.tasks

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class TaskSolution(
    @Json(name = "conditionHtml") var conditionHtml : String                    = "",
    @Json(name = "userSolution" ) var userSolution  : UserSolution              = UserSolution(),
    @Json(name = "requirementsStatuses") var requirements : MutableList<Requirements> = mutableListOf()
): Parcelable {

    companion object CREATOR : Parcelable.Creator<TaskSolution> {
        override fun createFromParcel(parcel: Parcel): TaskSolution {
            val conditionHtml = parcel.readString()!!
            val userSolution = UserSolution.CREATOR.createFromParcel(parcel) as UserSolution
            var count = parcel.readInt()
            val requirements = ArrayList<Requirements>(count)
            // Counts down so that, for example, a written count of 3 reads three Requirements
            // entries, while 0 leaves the list empty.
            while (count != 0) {
                requirements.add(Requirements.CREATOR.createFromParcel(parcel) as Requirements)
                count--
            }
            return TaskSolution(conditionHtml, userSolution, requirements)
        }

        override fun newArray(size: Int): Array<TaskSolution?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(conditionHtml)
        userSolution.writeToParcel(parcel, 0)
        // Requirements are written as a count followed by each entry
        parcel.writeInt(requirements.size)
        for (requirement in requirements) {
            requirement.writeToParcel(parcel, 0)
        }
    }


}
