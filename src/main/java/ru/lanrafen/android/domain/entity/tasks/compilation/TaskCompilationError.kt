/*
 * Describes one compiler diagnostic for a task: the fail and compiler codes, the message, the file
 * name and the error's position, column, line and span, each mapped to a JSON key by Moshi. The
 * Parcelable pair writes and reads fields strictly in constructor order, so adding or moving a
 * field means changing writeToParcel and Creator together.
 */
package ru.lanrafen.android.domain.entity.tasks.compilation

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class TaskCompilationError(
        @Json(name = "failCode") var failCode: Long = 0,
        @Json(name = "compilerCode") var compilerCode: String = "",
        @Json(name = "compilerMessage") var compilerMessage: String = "",
        @Json(name = "fileName") var fileName: String = "",
        @Json(name = "errorPosition") var errorPosition: Long = 0,
        @Json(name = "errorColumn") var errorColumn: Long = 0,
        @Json(name = "errorLine") var errorLine: Long = 0,
        @Json(name = "startPosition") var startPosition: Long = 0,
        @Json(name = "endPosition") var endPosition: Long = 0
): Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(failCode)
        writeString(compilerCode)
        writeString(compilerMessage)
        writeString(fileName)
        writeLong(errorPosition)
        writeLong(errorColumn)
        writeLong(errorLine)
        writeLong(startPosition)
        writeLong(endPosition)
    }

    class Creator : Parcelable.Creator<TaskCompilationError> {
        /**
         * Arguments are read in the order writeToParcel wrote them; the !! holds because the three
         * strings are non-null properties and are never written as null.
         */
        override fun createFromParcel(source: Parcel): TaskCompilationError = TaskCompilationError(
                source.readLong(),
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readLong(),
                source.readLong(),
                source.readLong(),
                source.readLong(),
                source.readLong()
        )

        override fun newArray(size: Int): Array<TaskCompilationError?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TaskCompilationError> = Creator()
    }
}
