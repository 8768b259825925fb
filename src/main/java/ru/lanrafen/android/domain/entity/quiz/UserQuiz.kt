/*
 * Holds a user's quiz progress: two status strings, an attempt number and three question counters,
 * read from JSON by Moshi. As a Parcelable it writes two strings and then four ints, and the
 * nested Creator reads them in that same order. Reordering either side alone would shift every
 * later field.
 */
package ru.lanrafen.android.domain.entity.quiz

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

// объект данных для квиза
data class UserQuiz(
        @Json(name = "status") var status: String = "",
        @Json(name = "resultStatus") var resultStatus: String = "",
        @Json(name = "attempt") var attempt: Int = 0,
        @Json(name = "questionsTotalCount") var questionsTotalCount: Int = 0,
        @Json(name = "questionsVoteCount") var questionsVoteCount: Int = 0,
        @Json(name = "questionsPassedCount") var questionsPassedCount: Int = 0
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "UserQuiz(status=$status, resultStatus=$resultStatus, attempt=$attempt, questionsTotalCount=$questionsTotalCount, questionsVoteCount=$questionsVoteCount, questionsPassedCount=$questionsPassedCount)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
        parcel.writeString(resultStatus)
        parcel.writeInt(attempt)
        parcel.writeInt(questionsTotalCount)
        parcel.writeInt(questionsVoteCount)
        parcel.writeInt(questionsPassedCount)
    }

    class Creator : Parcelable.Creator<UserQuiz> {
        override fun createFromParcel(parcel: Parcel): UserQuiz {
            // The !! on both strings holds because writeToParcel only ever writes the non-nullable
            // status and resultStatus.
            return UserQuiz(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<UserQuiz?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserQuiz> = Creator()
    }

}
