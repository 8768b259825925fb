/*
 * Holds one quiz question and its answer list, read from JSON by Moshi under the @Json names and
 * passed between Android components as a Parcelable. writeToParcel writes the fields in a fixed
 * order, and the nested Creator reads them back in that same order. The two must change together,
 * or every later field shifts. The answers are written as a count followed by each Answer's own
 * parcel data.
 */
package ru.lanrafen.android.domain.entity.quiz

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

// вопрос
data class QuizQuestion(
        @Json(name = "id") var id: Int = 0,
        var level: Int = 0,
        @Json(name = "type") var type: String = "",
        @Json(name = "questionIndex") var questionIndex: Int = 0, // номер вопроса
        @Json(name = "title") var title: String = "",
        @Json(name = "content") var content: String = "",
        @Json(name = "userAnswerStatus") var userAnswerStatus: String = "",
        @Json(name = "answers") var answers: List<Answer> = emptyList()
) : Parcelable {

    override fun toString(): String {
        return "QuizQuestion(id=$id, lv=$level)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(level)
        parcel.writeString(type)
        parcel.writeInt(questionIndex)
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeString(userAnswerStatus)
        // The count tells createFromParcel how many Answer records follow; an empty list writes 0
        // and reads back as an empty list.
        parcel.writeInt(answers.size)
        for(i in 0 until answers.size) answers[i].writeToParcel(parcel, 0)
    }

    class Creator : Parcelable.Creator<QuizQuestion> {
        override fun createFromParcel(parcel: Parcel): QuizQuestion {
            // Reads follow writeToParcel's order exactly; the !! holds because only non-nullable
            // strings were written.
            return QuizQuestion(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt().let { count ->
                        ArrayList<Answer>(count).apply {
                            repeat(count) {
                                // Each answer is rebuilt by Answer's own CREATOR, which must
                                // consume exactly what answers[i].writeToParcel wrote.
                                add(Answer.CREATOR.createFromParcel(parcel) as Answer)
                            }
                        }
                    }
            )
        }

        override fun newArray(size: Int): Array<QuizQuestion?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QuizQuestion> = Creator()
    }

}
