/*
 * Drives the onboarding quiz. It picks a quiz code from the language, loads the quiz and its
 * questions from the repository, records answers, and on finishing assigns a quest and updates
 * preference flags. Work runs inside launchDataLoad blocks, and results go to the screen held in a
 * nullable field that setView assigns. startQuizFirstPart must run before startQuizSecondPart,
 * because the second part reads the app language that the first part stores.
 */
package ru.lanrafen.android.ui.quizzes.start

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.achievements.ThemeManager
import ru.lanrafen.android.data.Repository

class QuizStartPresenter(
    private val repository: Repository,
    private val preferencesManager: PreferencesManager,
    private val themeManager: ThemeManager,
    scope: CoroutineScope
) : BaseQuizStartPresenter(scope) {

    /**
     * Assigned by setView and returned by getView; while it is null, every screen?. call in this
     * class is skipped.
     */
    private var screen: QuizScreen? = null

    fun assignQuest() {
        launchDataLoad(false, false) {
            finishQuiz()
        }
    }

    fun assignQuestWithLastQuestionAnswer(quizId: Int, questionId: Int, answerId: Int) {
        launchDataLoad(true, false) {
            repository.setQuestionAnswer(quizId, questionId, answerId)
            finishQuiz()
        }
    }

    /**
     * Both assign paths end here. Because the repository call comes before the preference writes,
     * an exception from assignQuest stops the method before any flag or screen callback changes.
     */
    private suspend fun finishQuiz() {
        repository.assignQuest()
        preferencesManager.setStartQuizFinished(true)
        preferencesManager.setQuizStarted(false)
        preferencesManager.setUserHasSubscription(true)
        screen?.onQuizFinished()
    }

    /**
     * The questions request needs quiz.id, so the quiz is fetched and shown first;
     * showResult(true) is always sent after the questions.
     */
    private suspend fun getQuizWithQuestions(quizCode: String) {
        val quiz = repository.getQuiz(quizCode)
        screen?.showQuiz(quiz)
        val questions = repository.getQuizQuestions(quiz.id)
        screen?.showQuestions(questions)
        screen?.showResult(true)
    }

    override fun getView(): QuizScreen? {
        return screen
    }

    fun setQuestionAnswer(quizId: Int, questionId: Int, answerId: Int) {
        launchDataLoad(true, false) {
            val results = repository.setQuestionAnswer(quizId, questionId, answerId)
            // This is a flag rather than a count: it starts true, and any result whose isCorrect
            // is false clears it. An empty list leaves it true, and a null isCorrect does not
            // clear it.
            var correctAnswersCount = true
            for (result in results) {
                if (result.isCorrect == false) {
                    correctAnswersCount = false
                }
            }
            screen?.showResult(correctAnswersCount)
        }
    }

    fun setDarkTheme(checked: Boolean) {
        preferencesManager.setDarkTheme(checked)
        themeManager.applyNightMode()
    }


    fun setView(view: QuizScreen?) {
        screen = view
    }

    fun startQuizFirstPart(language: String) {
        launchDataLoad(true, false) {
            // Registers an anonymous user only when the stored session id is empty.
            if (preferencesManager.getSessionId() == "") {
                repository.getRegistrationAnonymousUser()
            }
            repository.setContentLanguage(language)
            preferencesManager.setAppLanguage(language)
            preferencesManager.setUserLogin(true)
            preferencesManager.setQuizStarted(true)
            preferencesManager.setUserHasSubscription(false)
            preferencesManager.setStartQuizFinished(false)
            // A language outside these three still gets the preferences written above, but no quiz
            // is loaded and nothing is shown.
            when(language) {
                "RUSSIAN" -> {
                    getQuizWithQuestions("quiz.start.1")
                }
                "UKRAINIAN" -> {
                    getQuizWithQuestions("ua.quiz.start.1")
                }
                "ENGLISH" -> {
                    getQuizWithQuestions("en.quiz.start.1")
                }
            }

        }
    }


    fun startQuizSecondPart() {
        launchDataLoad(true, false) {
            val language = preferencesManager.getAppLanguage()
            // Uses the same language mapping as the first part with the part-2 codes; an unmatched
            // stored language loads nothing.
            when(language) {
                "RUSSIAN" -> {
                    getQuizWithQuestions("quiz.start.2")
                }
                "UKRAINIAN" -> {
                    getQuizWithQuestions("ua.quiz.start.2")
                }
                "ENGLISH" -> {
                    getQuizWithQuestions("en.quiz.start.2")
                }
            }

        }
    }

}
