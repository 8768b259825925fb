/*
 * Carries the outcome for one answer: its id, an optional correctness flag and an optional
 * explanation, as a Parcelable whose writer and Creator keep the same field order.
 */
package ru.lanrafen.android.domain.entity.quiz

import android.os.Parcel
import android.os.Parcelable

// результат обработки вопроса
data class QuizQuestionResult(
        var answerId: Int = 0,
        var isCorrect: Boolean? = null,
        var explanation: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun toString(): String {
        return "QuizQuestionResult(answerId=$answerId, isCorrect=$isCorrect, explanation=$explanation)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(answerId)
        // признак наличия значения, затем само значение
        parcel.writeInt(if (isCorrect != null) {
            parcel.writeInt(1)
            if(isCorrect!!) 1 else 0
        } else 0)
        // explanation may be null, so the reader takes readString without !!.
        parcel.writeString(explanation)
    }

    class Creator : Parcelable.Creator<QuizQuestionResult> {
        override fun createFromParcel(parcel: Parcel): QuizQuestionResult {
            return QuizQuestionResult(
                    parcel.readInt(),
                    if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<QuizQuestionResult?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QuizQuestionResult> = Creator()
    }

}
