/*
 * A single answer option (id and text) from JSON, made Parcelable by hand. The id is written
 * before the content, and createFromParcel reads them back in that same order.
 */
package ru.lanrafen.android.domain.entity.quiz

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

// вариант ответа
data class Answer(
        @Json(name = "id") var id: Int = 0,
        @Json(name = "content") var content: String = ""
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(content)
    }

    class Creator : Parcelable.Creator<Answer> {
        override fun createFromParcel(parcel: Parcel): Answer {
            // The !! holds because content is non-null when written.
            return Answer(parcel.readInt(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Answer?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Answer> = Creator()
    }
}
