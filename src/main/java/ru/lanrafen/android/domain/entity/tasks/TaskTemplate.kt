/*
 * Describes a task template (its files, input data, execution type and update time), read from
 * JSON by Moshi and passed between Android components as a hand-written Parcelable. The parcel
 * layout is a file count, each TaskFile, inputData, executionType, then updatedTime as a long;
 * writeToParcel and createFromParcel must keep that order in step.
 */
package ru.lanrafen.android.domain.entity.tasks

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class TaskTemplate(
    @Json(name = "files")         var taskFiles     : MutableList<TaskFile> = mutableListOf(),
    @Json(name = "inputData")     var inputData     : String     = "",
    @Json(name = "executionType") var executionType : String     = "",
    @Json(name = "updatedTime")   var updatedTime   : Long       = 0
    ): Parcelable {

    companion object CREATOR : Parcelable.Creator<TaskTemplate> {
        override fun createFromParcel(parcel: Parcel): TaskTemplate {
            var count = parcel.readInt()
            val taskFiles = ArrayList<TaskFile>(count)
            // With two files the parcel holds 2 followed by two TaskFile entries, and this loop
            // reads exactly two before moving on to the strings.
            while (count != 0) {
                taskFiles.add(TaskFile.CREATOR.createFromParcel(parcel) as TaskFile)
                count--
            }
            val inputData = parcel.readString()!!
            val executionType = parcel.readString()!!
            val updatedTime = parcel.readLong()
            return TaskTemplate(taskFiles, inputData, executionType, updatedTime)
        }

        override fun newArray(size: Int): Array<TaskTemplate?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Task files are written as a count followed by each entry
        parcel.writeInt(taskFiles.size)
        for (file in taskFiles) {
            file.writeToParcel(parcel, 0)
        }
        parcel.writeString(inputData)
        parcel.writeString(executionType)
        parcel.writeLong(updatedTime)
    }
}
