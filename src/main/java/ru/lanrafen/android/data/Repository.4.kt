package ru.lanrafen.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.domain.entity.questions.QuestionRequest
import ru.lanrafen.android.domain.entity.schedule.Schedule
import ru.lanrafen.android.domain.entity.schedule.ScheduleRequest
import ru.lanrafen.android.domain.entity.tasks.Task

/**
 * Every call runs on Dispatchers.IO, so callers may invoke these from the main thread; the suspend
 * functions return the remote result unchanged.
 */
class Repository(
    private val remote: ApiService,
    private val localStore: PreferencesManager
) {

    suspend fun getTasks(
        type: String,
        level: String,
        status: String,
        query: String,
        author: String,
        language: String,
        offset: Int,
        limit: Int
    ): List<Task> = withContext(Dispatchers.IO) {
        // Parameter names differ from the request keys: status goes out as "allTasks" and query as
        // "search". Paging values are sent as strings, e.g. offset 20 and limit 10 become "20" and
        // "10".
        remote.getTasks(mapOf(
            "type" to type,
            "difficulty_level" to level,
            "search" to query,
            "allTasks" to status,
            "authorId" to author,
            "language" to language,
            "offset" to offset.toString(),
            "limit" to limit.toString()
        )
        )
    }

    suspend fun getLectureTasks(
        questId: String,
        level: Int,
        lecture: Int
    ): List<Task> = withContext(Dispatchers.IO) {
        remote.getTasks(mapOf(
            "type" to "ALL",
            "allTasks" to "ALL",
            "questId" to questId,
            "difficulty_level" to level.toString(),
            "lectureId" to lecture.toString()
        )
        )
    }

    suspend fun getTaskTemplate(questId: String) = withContext(Dispatchers.IO) {
        remote.getQuestTemplate(questId)
    }

    suspend fun getTaskFiles(questId: String) = withContext(Dispatchers.IO) {
        remote.getQuestFiles(questId)
    }

    suspend fun getTaskSolution(questionId: String) = withContext(Dispatchers.IO) {
        // This uses the same endpoint as the saved solution; the "questionId" key, rather than
        // "taskId", selects what is returned.
        remote.getQuestionFiles(mapOf("questionId" to questionId))
    }

    suspend fun getTaskSavedSolution(taskId: String) = withContext(Dispatchers.IO) {
        // Passing running as a Boolean makes the map's value type wider than String.
        remote.getQuestionFiles(mapOf("taskId" to taskId, "running" to false))
    }

    suspend fun getTaskSavedSolutionOrTemplate(taskId: String) = withContext(Dispatchers.IO) {
        remote.getTaskFiles(taskId)
    }

    suspend fun getLecture(lectureId: String) = withContext(Dispatchers.IO) { remote.getLecture(lectureId) }

    suspend fun getLectureQuizzes(questId: Int, level: Int, lecture: Int) = withContext(Dispatchers.IO) {
        remote.getQuizzes(mapOf(
            "questId" to questId.toString(),
            "difficulty_level" to level.toString(),
            "lectureId" to lecture.toString()
        ))
    }

    suspend fun addToBookmark(taskId: Int) = withContext(Dispatchers.IO) {
        remote.addDiscussionBookmark(taskId)
    }

    // The fourth request field keeps its default value
    suspend fun addQuestion(taskId: String, title: String, question: String, isPrivate: Boolean?) = withContext(Dispatchers.IO) {
        remote.createQuestion(QuestionRequest(taskId, title, question, isPrivate = isPrivate))
    }

    suspend fun addInPremium() = withContext(Dispatchers.IO) { remote.addInPremium() }

    suspend fun suggestUsername(username: String, socialAttachment: SocialNetworkEntity) = withContext(Dispatchers.IO) { remote.suggestUsername(username, mapOf(
        "socialAttachmentToken" to socialAttachment.token,
        "socialNetwork" to socialAttachment.network,
        "slug" to socialAttachment.slug,
        "socialServiceToken" to socialAttachment.socialToken,
    )) }

    /**
     * This two-argument form only checks the attachment token; the three-argument overload
     * performs the attach.
     */
    suspend fun attachSocialNetwork(socialNetwork: String, socialAttachmentToken: String) = withContext(Dispatchers.IO) {
        remote.checkSocialAttachment(socialNetwork, mapOf("socialAttachmentToken" to socialAttachmentToken))
    }

    suspend fun attachSocialNetwork(
        socialNetwork: String,
        socialAttachmentToken: String,
        socialServiceToken: String
    ) = withContext(Dispatchers.IO) {
        remote.attachSocialNetwork(socialNetwork, mapOf(
            "socialAttachmentToken" to socialAttachmentToken,
            "socialServiceToken" to socialServiceToken
        ))
    }

    suspend fun deleteAttachedSocialNetwork(socialNetwork: String) = withContext(Dispatchers.IO) {
        remote.deleteAttachedSocialNetwork(socialNetwork)
    }

    suspend fun getAttachedSocialNetworks() = withContext(Dispatchers.IO) {
        remote.getAttachedSocialNetworks()
    }

    suspend fun getSchedules() = withContext(Dispatchers.IO) { remote.getSchedules() }

    suspend fun addSchedule(schedule: Schedule) = withContext(Dispatchers.IO) {
        // Only time and dayOfWeek are sent; other Schedule fields are not part of the request.
        remote.createSchedule(ScheduleRequest(schedule.time, schedule.dayOfWeek))
    }

    suspend fun deleteSchedule(scheduleId: String) = withContext(Dispatchers.IO) {
        remote.deleteSchedule(scheduleId)
    }

    suspend fun assignQuest() = withContext(Dispatchers.IO) {
        remote.authorizeQuest()
    }

}
