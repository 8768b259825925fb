/*
 * Callbacks the add/edit question screen exposes: tag insertion, validation errors and save
 * completion.
 */
package ru.lanrafen.android.ui.forum.question.add

import ru.lanrafen.android.domain.entity.forum.ForumQuestion

interface ForumQuestionAddEditView {

    fun insertImageTag(imageKey: String)

    fun showTitleError()

    fun showContentError()

    fun onQuestionSaved(question: ForumQuestion)
}
