package ru.lanrafen.android.ui.help.questions.question

import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.questions.Question

/**
 * [QuestionPresenter] имеет экземпляр [QuestionPresenter.view] этого интерфейса
 * и вызывает его методы, там где необходимо обновить UI
 */
interface QuestionView {
    /**
     * Shown when a bookmark toggle leaves the question bookmarked; showBookmarkRemovedMessage
     * covers the other outcome.
     */
    fun showBookmarkAddedMessage()
    fun showBookmarkRemovedMessage()
    fun showCommentsCount(count: Int)
    fun showQuestion(question: Question)
    /**
     * Called only when the question has a task solution; otherwise showNoTaskSolution is called
     * instead.
     */
    fun showTaskSolution()
    fun showNoTaskSolution()
    /**
     * Показать обучающую дискуссию [discussion]
     */
    fun showDiscussion(discussion: Discussion)
    /**
     * Показать состояние вопроса, когда он уже удален
     */
    fun showDeletedQuestion(question: Question)
    /**
     * Показать состояние вопроса, когда он отмечен, как успешный (решеный)
     */
    fun showSolvedQuestion(question: Question)
    /**
     * Показать, что вопрос находится в закладках
     */
    fun showBookmarked()
    /**
     * Показать, что вопрос отсутствует в закладках
     */
    fun showNotBookmarked()
    /**
     * Показать элементы управления для владельцев вопроса
     */
    fun showOwnerControls()
    /**
     * Called only after a toggle ends bookmarked, together with showBookmarked.
     */
    fun showBookmarkControls()
}
