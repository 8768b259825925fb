/*
 * Holds a user's response to one answer: whether it is selected and any typed input. It is read
 * from JSON by Moshi and parcelled as an int flag followed by a string.
 */
package ru.lanrafen.android.domain.entity.quiz

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

// статус/результат ответа пользователя
data class UserAnswer(
        @Json(name = "selected") var selected: Boolean = false,
        @Json(name = "input") var input: String = ""
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "UserAnswer(selected=$selected, input=$input)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The Boolean is stored as an int, 1 for true and 0 for false; the reader treats any
        // nonzero int as true.
        parcel.writeInt(if(selected) 1 else 0)
        parcel.writeString(input)
    }


    class Creator : Parcelable.Creator<UserAnswer> {
        override fun createFromParcel(parcel: Parcel): UserAnswer {
            return UserAnswer(
                    parcel.readInt() != 0,
                    parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<UserAnswer?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserAnswer> = Creator()
    }

}
