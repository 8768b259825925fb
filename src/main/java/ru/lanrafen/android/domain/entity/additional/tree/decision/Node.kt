/*
 * Represents one decision-tree node: an id, its quiz questions, and links to the children followed
 * after a correct or an incorrect answer. Parceling writes the id, then the question count, then
 * each question in turn. Creator reads that same order back into a fresh node whose child links
 * start out null.
 */
package ru.lanrafen.android.domain.entity.additional.tree.decision

import android.os.Parcel
import android.os.Parcelable
import ru.lanrafen.android.domain.entity.quiz.QuizQuestion

class Node(
    val nodeId: Int,
    val quizQuestions: List<QuizQuestion>
) : Parcelable {
    /**
     * Set by DecisionTree's add methods. A null value means no step follows that answer.
     */
    var correctNode: Node? = null
    var incorrectNode: Node? = null

    // Child nodes are not written to the parcel
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(nodeId)
        dest.writeInt(quizQuestions.size)
        quizQuestions.forEach { it.writeToParcel(dest, 0) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<Node> {
        override fun createFromParcel(parcel: Parcel): Node {
            val nodeId = parcel.readInt()
            val questionsSize = parcel.readInt()
            val quizQuestions = ArrayList<QuizQuestion>(questionsSize)
            repeat(questionsSize) {
                quizQuestions.add(QuizQuestion.CREATOR.createFromParcel(parcel) as QuizQuestion)
            }
            return Node(nodeId, quizQuestions)
        }

        override fun newArray(size: Int): Array<Node?> {
            return arrayOfNulls(size)
        }
    }
}
