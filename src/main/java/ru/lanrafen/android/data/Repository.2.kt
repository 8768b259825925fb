package ru.lanrafen.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.domain.entity.auth.AppGeneralInfo
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.profile.UpdateProfileRequest
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.questions.QuestionRequest
import ru.lanrafen.android.domain.entity.schedule.Schedule
import ru.lanrafen.android.domain.entity.schedule.ScheduleRequest
import ru.lanrafen.android.domain.entity.settings.SocialNetworkInfo

/**
 * Every method except getScenarioId switches to Dispatchers.IO. getScenarioId runs its store reads
 * and network call on the caller's dispatcher.
 */
class Repository(
    private val remote: ApiService,
    private val localStore: PreferencesManager
) {
    /**
     * Возвращает ID основного квеста ("QUEST_JAVA_SYNTAX").
     * Если ID нет в памяти, сначала спрашивает API, потом сохраняет.
     */
    suspend fun getScenarioId(): Int {
        // 1. Пытаемся восстановить ID из памяти
        val localId = localStore.getScenarioId()

        // -1 означает, что ID ещё не сохранён
        if (localId != -1) {
            // The stored ID is reused for the life of the store, so the quest is looked up over
            // the network at most once per successful save.
            return localId
        }

        // 2. Если в памяти нет, идем в сеть
        val mainProject = remote.getQuest("QUEST_JAVA_SYNTAX")
        // If getQuest throws, nothing is stored and the next call asks the network again.
        val newId = mainProject.id

        // 3. Сохраняем полученный ID в локальное хранилище
        localStore.setScenarioId(newId)

        // A remote ID of -1 would be saved but read back as "not saved", so every call would go to
        // the network.
        return newId
    }

    // Обновление данных аккаунта пользователя
    suspend fun updateProfile(firstName: String, lastName: String): String = withContext(Dispatchers.IO) {
        remote.updateAuthProfile(UpdateProfileRequest(firstName, lastName))
    }

    // Загрузка расписания (таблицы времени)
    suspend fun getSchedules(): List<Schedule> = withContext(Dispatchers.IO) {
        remote.getSchedules()
    }

    // Редактирование текста или настроек конкретного вопроса
    suspend fun updateQuestion(
        questId: Int,
        title: String,
        sub: String,
        desc: String,
        hide: Boolean?
    ): Question = withContext(Dispatchers.IO) {
        // A null hide is passed through unchanged as hidden.
        val requestBody = QuestionRequest(title, sub, desc, hidden = hide)
        remote.updateQuestion(questId, requestBody)
    }

    // Получение общей информации о приложении
    suspend fun getGeneralInfo(): AppGeneralInfo = withContext(Dispatchers.IO) {
        remote.getGeneralInfo()
    }

    // Сохранение времени и дня недели расписания
    suspend fun updateSchedule(schedule: Schedule): Schedule = withContext(Dispatchers.IO) {
        // Only time and dayOfWeek go in the body. The ID goes as a separate argument, and other
        // Schedule fields are not sent.
        remote.updateSchedule(schedule.id, ScheduleRequest(schedule.time, schedule.dayOfWeek))
    }

    // Запрос информации о конкретной группе
    suspend fun getGroup(id: String): Group = withContext(Dispatchers.IO) {
        remote.getGroup(id)
    }

    // Выгрузка изображения для статьи на сервер
    suspend fun uploadArticleImageSource(raw: ByteArray, name: String): String =
        withContext(Dispatchers.IO) {
            remote.uploadImage(
                types = typeParamsFor("ARTICLE"),
                body = picturePartFor(raw, name)
            )
        }

    // Получение постов группы
    suspend fun getGroupPosts(gId: String, kId: String?, shift: Int, pack: Int): List<Post> =
        withContext(Dispatchers.IO) {
            remote.getPosts(groupKidParamsFor(gId, kId, shift, pack))
        }

    // Список доступных социальных сетей
    suspend fun getSocialNetworks(): List<SocialNetworkInfo> = withContext(Dispatchers.IO) {
        remote.getSocialNetworks()
    }

    // Загрузка фото профиля
    suspend fun uploadAvatarImage(base64: String) = withContext(Dispatchers.IO) {
        remote.uploadAvatarBase64(base64)
    }

}
