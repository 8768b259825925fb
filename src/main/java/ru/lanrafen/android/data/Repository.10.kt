package ru.lanrafen.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.domain.entity.quiz.AnswerRequest
import ru.lanrafen.android.domain.entity.quiz.Quiz
import ru.lanrafen.android.domain.entity.quiz.QuizQuestion
import ru.lanrafen.android.domain.entity.quiz.QuizQuestionResult

// Suspending calls that fetch, update and store quizzes, discussions, lectures and the user
// profile, each run on a background dispatcher.
class Repository(
    private val remote: ApiService,
    private val localStore: PreferencesManager,
) {
    suspend fun getRecommendedLectures(): List<Lecture> = withContext(Dispatchers.IO) {
        remote.getRecommendedLectures()
    }

    suspend fun getQuizzes(
        statusTitle: String,
        type: String,
        sort: String,
        search: String,
    ): List<Quiz> = withContext(Dispatchers.IO) {
        // The four screen values are merged into one filter by statusFilterParamsFor.
        remote.getQuizzes(
            filter = statusFilterParamsFor(statusTitle, type, sort, search)
        )
    }

    suspend fun getQuizQuestions(quizId: Int): List<QuizQuestion> = withContext(Dispatchers.IO) {
        remote.getQuizQuestions(quizId)
    }

    suspend fun getQuiz(quizId: String): Quiz = withContext(Dispatchers.IO) {
        remote.getQuiz(quizId)
    }

    suspend fun setQuestionAnswer(
        quizId: Int,
        questionId: Int,
        answerId: Int,
    ): List<QuizQuestionResult> = withContext(Dispatchers.IO) {
        remote.completeQuizQuestion(
            quizId = quizId,
            questionId = questionId,
            answer = AnswerRequest(answerIDs = intArrayOf(answerId))
        )
    }

    suspend fun setProfile(
        formFieldIndex: String,
        newValue: String,
    ): Profile = withContext(Dispatchers.IO) {
        // When getProfile returns null, the edit is applied to a blank Profile instead.
        val newProfile = (getProfile()?.copy() ?: Profile()).apply {
            // A key that matches none of these branches leaves every field unchanged, so the
            // profile is still sent to the server as it was.
            when (formFieldIndex) {
                "FIELD_EDIT_COUNTRY" -> country = newValue
                "FIELD_EDIT_CITY" -> city = newValue
                "FIELD_EDIT_NAME" -> displayName = newValue
                "FIELD_STATUS" -> statusCode = newValue
            }
        }
        // The local save happens only after the server accepts the update, and it stores the
        // server's returned profile rather than newProfile.
        remote.updateProfile(newProfile).also {
            localStore.saveProfile(it)
            setProfile(it)
        }
    }


    suspend fun getDiscussionByForumId(commentId: Int): Discussion =
        withContext(Dispatchers.IO) {
            remote.getForumDiscussion(commentId)
        }

    suspend fun getDiscussionByCommentId(commentId: Int): Discussion =
        withContext(Dispatchers.IO) {
            remote.getCommentDiscussion(commentId)
        }

    suspend fun getDiscussionByLectureId(lectureID: Int): Discussion =
        withContext(Dispatchers.IO) {
            remote.getLectureDiscussion(lectureID)
        }

    suspend fun setContentLanguage(code: String): Boolean = withContext(Dispatchers.IO) {
        remote.updateContentLanguage(meLanguageManageFor(code))
    }

    suspend fun setAchievementReported(achievementId: Int): Any = withContext(Dispatchers.IO) {
        remote.markAchievementRead(achievementId)
    }

    /**
     * This runs on the caller's thread, unlike the other calls here.
     */
    fun saveToken(token: String) {
        localStore.saveToken(token)
    }

    suspend fun setFCMTokenSent(sent: Boolean) {
        withContext(Dispatchers.IO) {
            localStore.setFCMTokenSent(sent)
        }
    }

}
