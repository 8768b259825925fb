package ru.lanrafen.android.domain.entity.tasks

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class TaskTitle(
    @Json(name = "key") var key : String = "",
    @Json(name = "title") var title : String = ""
): Parcelable {

    companion object CREATOR : Parcelable.Creator<TaskTitle> {
        override fun createFromParcel(parcel: Parcel): TaskTitle {
            // Kotlin evaluates arguments left to right, so key is read before title, matching
            // writeToParcel.
            return TaskTitle(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<TaskTitle?> {
            return arrayOfNulls(size)
        }
    }
    /**
     * Strips a known package prefix and appends the title. For example, key
     * "com.lanrafen.task.pro.task01" with title "Hello" gives "pro.task01-Hello". Other keys stay
     * whole. replace removes every occurrence of the prefix, not only the leading one.
     */
    fun getFormattedTaskDescription() : String {
        return with(key) {
            when {
                startsWith("com.lanrafen.task.") -> "${replace("com.lanrafen.task.", "")}-$title"
                startsWith("com.lanrafen.games.") -> "${replace("com.lanrafen.games.", "")}-$title"
                startsWith("com.codegym.task.") -> "${replace("com.codegym.task.", "")}-$title"
                startsWith("com.codegym.games.") -> "${replace("com.codegym.games.", "")}-$title"
                else -> "${key}-$title"
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(title)
    }
}
