/*
 * Keeps a binary tree of quiz-question nodes in which each node branches to one child for a
 * correct answer and one for an incorrect answer. createRoot must run first. The add methods then
 * find a parent by nodeId and attach a child. setDecision walks down the tree by replacing the
 * root with the chosen child, so getCurrentQuestions reads the current step. print logs the
 * remaining tree as text.
 */
package ru.lanrafen.android.domain.entity.additional.tree.decision

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import ru.lanrafen.android.domain.entity.quiz.QuizQuestion

class DecisionTree : Parcelable {
    /**
     * Acts as both the top of the tree and the current position. Once setDecision moves it down,
     * nodes above it can no longer be reached.
     */
    private var rootNode: Node? = null

    /**
     * Searches depth first: the current node, then the whole correct branch, then the incorrect
     * branch, stopping at the first nodeId match. If ids repeat, only the first node reached in
     * that order gets the child. Any correct child already there is replaced together with its
     * subtree. Returns false if no node matches.
     */
    private fun searchTreeAndAddCorrectNode(
        currentNode: Node,
        existingNodeId: Int,
        newNodeId: Int,
        newQuizQuestions: List<QuizQuestion>,
    ): Boolean {
        // Если текущий узел — искомый, добавляем к нему новый узел корректного решения
        if (currentNode.nodeId == existingNodeId) {
            currentNode.correctNode = Node(newNodeId, newQuizQuestions)
            return true
        }

        // Рекурсивно обходим дерево, если текущий узел не искомый
        // Сначала проверяем левую ветку (решение с правильным ответом)
        if (currentNode.correctNode?.let {
                searchTreeAndAddCorrectNode(
                    it,
                    existingNodeId,
                    newNodeId,
                    newQuizQuestions
                )
            } == true) {
            return true
        }

        // Если не нашли в левой ветке, проверяем правую (решение с неправильным ответом)
        return currentNode.incorrectNode?.let {
            searchTreeAndAddCorrectNode(
                it,
                existingNodeId,
                newNodeId,
                newQuizQuestions
            )
        } == true
    }

    /**
     * Uses the same search order and first-match rule as searchTreeAndAddCorrectNode, but sets the
     * incorrect child and replaces any subtree already there.
     */
    private fun searchTreeAndAddIncorrectNode(
        currentNode: Node,
        existingNodeID: Int,
        newNodeID: Int,
        newQuizQuestions: List<QuizQuestion>,
    ): Boolean {
        // Если текущий узел — искомый, добавляем к нему новый узел некорректного решения
        if (currentNode.nodeId == existingNodeID) {
            currentNode.incorrectNode = Node(newNodeID, newQuizQuestions)
            return true
        }

        // Рекурсивно обходим дерево, если текущий узел не искомый
        // Сначала проверяем левую ветку (решение с правильным ответом)
        if (currentNode.correctNode?.let {
                searchTreeAndAddIncorrectNode(
                    it,
                    existingNodeID,
                    newNodeID,
                    newQuizQuestions
                )
            } == true) {
            return true
        }

        // Если не нашли в левой ветке, проверяем правую (решение с неправильным ответом)
        return currentNode.incorrectNode?.let {
            searchTreeAndAddIncorrectNode(
                it, existingNodeID, newNodeID, newQuizQuestions
            )
        } == true
    }

    /**
     * Appends each node on its own line as padding, pointer and question list. The padding passed
     * to children grows by a bar when a sibling still follows below, and by spaces otherwise.
     */
    private fun traverseNodes(
        sb: StringBuilder,
        padding: String,
        pointer: String,
        node: Node?,
        hasRightSibling: Boolean,
    ) {
        if (node != null) {
            sb.append("\n")
            sb.append(padding)
            sb.append(pointer)
            sb.append(node.quizQuestions)

            val paddingBuilder = StringBuilder(padding)
            if (hasRightSibling) {
                paddingBuilder.append("│  ")
            } else {
                paddingBuilder.append("   ")
            }

            val paddingForBoth = paddingBuilder.toString()
            // For example, a node with both children prints ├── then └──, while a node with only a
            // correct child prints └── alone.
            val pointerForRight = if (node.incorrectNode != null) "├──" else "└──"
            traverseNodes(
                sb,
                paddingForBoth,
                pointerForRight,
                node.correctNode,
                node.incorrectNode != null
            )
            traverseNodes(sb, paddingForBoth, "└──", node.incorrectNode, false)
        }
    }

    /**
     * A null root yields an empty string. Otherwise the root's questions come first, with no
     * pointer or padding.
     */
    private fun traversePreOrder(root: Node?): String {
        if (root == null) {
            return ""
        }

        val sb = StringBuilder()
        sb.append(root.quizQuestions)

        val pointerRight = if (root.incorrectNode != null) "├──" else "└──"
        traverseNodes(sb, "", pointerRight, root.correctNode, root.incorrectNode != null)
        traverseNodes(sb, "", "└──", root.incorrectNode, false)

        return sb.toString()
    }

    /**
     * The search result is dropped, so a missing root or an unknown existingNodeId leaves the tree
     * unchanged without any signal.
     */
    fun addCorrectNode(existingNodeId: Int, newNodeId: Int, newQuizQuestions: List<QuizQuestion>) {
        rootNode?.let {
            searchTreeAndAddCorrectNode(it, existingNodeId = existingNodeId, newNodeId, newQuizQuestions)
        }
    }

    fun addIncorrectNode(
        existingNodeID: Int,
        newNodeID: Int,
        newQuizQuestions: List<QuizQuestion>,
    ) {
        rootNode?.let {
            searchTreeAndAddIncorrectNode(it, existingNodeID = existingNodeID, newNodeID = newNodeID, newQuizQuestions)
        }
    }

    /**
     * Replaces any existing tree, and earlier nodes are dropped.
     */
    fun createRoot(newNodeId: Int, newQuizQuestions: List<QuizQuestion>) {
        rootNode = Node(newNodeId, newQuizQuestions)
    }

    fun getCurrentQuestions(): List<QuizQuestion>? {
        return rootNode?.quizQuestions
    }

    fun print() {
        Log.d("decision", traversePreOrder(rootNode))
    }

    /**
     * If the chosen child is missing, the root becomes null. After that, getCurrentQuestions
     * returns null and the add methods do nothing until createRoot runs again.
     */
    fun setDecision(isCorrect: Boolean) {
        rootNode = if (isCorrect) {
            rootNode?.correctNode
        } else {
            rootNode?.incorrectNode
        }
    }

    override fun describeContents(): Int = 0

    // Only a presence marker is written; the nodes themselves are not parcelled
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    /**
     * A parcel holding 0 yields null. Any other int yields a new tree whose root stays null.
     */
    class Creator : Parcelable.Creator<DecisionTree?> {
        override fun createFromParcel(`in`: Parcel): DecisionTree? =
            if (`in`.readInt() != 0) {
                DecisionTree()
            } else {
                null
            }

        override fun newArray(size: Int): Array<DecisionTree?> = arrayOfNulls(size)
    }
}
