/*
 * Holds a solution's task files and an update timestamp, mapped to JSON keys through Moshi and
 * passed between Android components as a Parcelable. Writing and reading must follow one order:
 * the file count, then each TaskFile, then the timestamp.
 */
package ru.lanrafen.android.domain.entity.tasks

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class UserSolution(
        @Json(name = "files") var taskFiles: MutableList<TaskFile> = mutableListOf(),
        @Json(name = "updatedTime") var updatedTime: Long = 0
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // Count first, then each file without a null marker
        writeInt(taskFiles.size)
        for (file in taskFiles) {
            file.writeToParcel(this, 0)
        }
        writeLong(updatedTime)
    }

    class Creator : Parcelable.Creator<UserSolution> {
        override fun createFromParcel(source: Parcel): UserSolution {
            var count = source.readInt()
            val taskFiles = ArrayList<TaskFile>(count)
            // Reads exactly count files; with a count of 2, TaskFile's creator runs twice before
            // the loop ends.
            while (count != 0) {
                taskFiles.add(TaskFile.CREATOR.createFromParcel(source) as TaskFile)
                count--
            }
            // Must come after the files, matching the write order.
            val updatedTime = source.readLong()
            return UserSolution(taskFiles, updatedTime)
        }

        override fun newArray(size: Int): Array<UserSolution?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserSolution> = Creator()
    }
}
