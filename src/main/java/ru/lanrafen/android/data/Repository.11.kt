package ru.lanrafen.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.domain.entity.auth.RegistrationRequest
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.domain.entity.forum.ForumQuestionRequest
import ru.lanrafen.android.domain.entity.notification.Notification
import ru.lanrafen.android.domain.entity.quiz.Quiz
import ru.lanrafen.android.domain.entity.schedule.Schedule

// Suspend wrappers that run the remote API calls on the IO dispatcher.
class Repository(
    private val remote: ApiService,
    private val localStore: PreferencesManager
) {

    /**
     * Получить обсуждения для определенного поста.
     * @param id Идентификатор поста
     * @return Данные [Discussion]
     */
    suspend fun getDiscussionByPostId(id: Int): Discussion {
        // withContext suspends the caller until the call finishes; exceptions from remote reach
        // the caller, and cancelling the caller cancels the call.
        return withContext(Dispatchers.IO) {
            remote.getPostDiscussion(id)
        }
    }
    /**
     * Отправить действие начала викторины с указанным идентификатором.
     * @param id идентификатор викторины
     * @return Данные [Quiz]
     * */
    suspend fun setQuizStart(id: String): Quiz {
        return withContext(Dispatchers.IO) {
            remote.startQuiz(id)
        }
    }
    /**
     * Получить обсуждения для определенного вопроса
     * @param id идентификатор вопроса
     * @return Данные [Discussion]
     */
    suspend fun getDiscussionByQuestionId(id: Int): Discussion {
        return withContext(Dispatchers.IO) {
            remote.getQuestionDiscussion(id)
        }
    }
    /** Запрос сброса пароля
     * @param email user email
     * @return Данные [Boolean]
     * */
    suspend fun getRecoveryPassword(email: String): Boolean {
        return withContext(Dispatchers.IO) {
            // Params are built inside the IO block, so any work emailParamsFor does also runs off
            // the caller's thread.
            val params = emailParamsFor(email)
            remote.requestPasswordReset(params)
        }
    }
    /** Пометить обсуждение как прочитанное
     * @param id Идентификатор обсуждения
     */
   suspend fun setReadDiscussion(id: Int): Any{
        // The result is typed Any, so callers get no compile-time shape for whatever
        // markDiscussionRead returns.
        return withContext(Dispatchers.IO) {
            remote.markDiscussionRead(id)
        }
   }

    /**
     * Получить обсуждения для определенной викторины.
     * @param id Идентификатор викторины
     */
   suspend fun getDiscussionByQuizIdAsync(id: Int): Discussion {
        return withContext(Dispatchers.IO) {
            remote.getQuizDiscussion(id)
        }
    }

    /** Анонимная регистрация
     * @return Данные [String]
     * */
   suspend fun getRegistrationAnonymousUser(): String{
        return withContext(Dispatchers.IO) {
            // welcomePageParamsFor runs on the IO dispatcher too; the anonymous sign-up takes no
            // user input beyond these params.
            val params = welcomePageParamsFor()
            remote.signUpAnonymously(params)
        }
    }

    /**
     * Обновить часовой пояс расписаний
     * @param params Параметры запроса
     */
    suspend fun setTimeZone(params: String): Schedule {
        return withContext(Dispatchers.IO) {
            remote.updateTimeZone(params)
        }
    }
    /**
     * Получить обсуждения для определенного задания.
     * @param id Идентификатор задания
     * @return Данные [Discussion]
     */
   suspend fun getDiscussionByTaskId(id: Int): Discussion {
        return withContext(Dispatchers.IO) {
            remote.getTaskDiscussion(id)
        }
    }

    /** Обновить вопрос на форуме
     * @param id Идентификатор вопроса на форуме
     * @param title Заголовок вопроса
     * @param description Описание вопроса
     * @return Данные [ForumQuestion]
     * */
  suspend  fun updateForumQuestion(id: Int, title:String, description: String): ForumQuestion{
        return withContext(Dispatchers.IO) {
            // Arguments are passed by position, so title and description must stay in the order
            // the ForumQuestionRequest constructor declares, or the two fields swap silently.
            val descriptionForumQuestion = ForumQuestionRequest(title, description)
            remote.updateForumQuestion(id, descriptionForumQuestion)
        }
    }

    /** Регистрация пользователя по e-mail
     * @param descriptionRegistrationUser данные объекта [RegistrationRequest]
     * @return Данные [String]
     * */
    suspend fun getRegistrationByEmail(descriptionRegistrationUser: RegistrationRequest): String{
       return withContext(Dispatchers.IO) {
           val params = clientParamsFor()
           // The generated client params go first and the caller's registration data second,
           // matching the order signUpWithEmail takes them.
           remote.signUpWithEmail(params, descriptionRegistrationUser)
       }
    }

    /** Обновить статус прочтения уведомления
     * @param read true, если прочитано
     * @param id идентификатор уведомления
     * @return Данные [Notification]
     * */
    suspend fun updateNotificationReadStatus(id: Int, read: Boolean): Notification{
       return withContext(Dispatchers.IO) {
           // Only the read flag goes into params; the notification id travels as a separate
           // argument.
           val params = statusParamsFor(read)
           remote.markNotificationRead(id, params)
       }
    }
}
