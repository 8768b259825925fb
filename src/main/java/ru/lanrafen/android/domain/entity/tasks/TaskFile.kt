/*
 * TaskFile is a path and content pair that Moshi maps from JSON and that can be parcelled. The
 * path is written first and then the content.
 */
package ru.lanrafen.android.domain.entity.tasks

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class TaskFile(
        @Json(name = "path")
        var path: String = "",
        @Json(name = "content")
        var content: String = ""
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
        parcel.writeString(content)
    }

    companion object CREATOR : Parcelable.Creator<TaskFile> {
        override fun createFromParcel(parcel: Parcel): TaskFile {
            // Kotlin evaluates arguments left to right, so the first read fills path.
            return TaskFile(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<TaskFile?> {
            return arrayOfNulls(size)
        }
    }
}
