/*
 * Defines the view callbacks that the quiz presenter uses to show a quiz, its questions, answer
 * results and completion.
 */
package ru.lanrafen.android.ui.quizzes.start

import ru.lanrafen.android.domain.entity.quiz.Quiz
import ru.lanrafen.android.domain.entity.quiz.QuizQuestion

interface QuizScreen {
    fun showQuiz(quiz: Quiz)
    fun onQuizFinished()
    fun showQuestions(questions: List<QuizQuestion>)
    fun showResult(result: Boolean)
}
