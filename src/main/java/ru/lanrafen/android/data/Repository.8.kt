package ru.lanrafen.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.domain.entity.bookmark.BookmarkLecture
import ru.lanrafen.android.domain.entity.bookmark.BookmarkPost
import ru.lanrafen.android.domain.entity.bookmark.BookmarkQuestion
import ru.lanrafen.android.domain.entity.bookmark.BookmarkTask
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.domain.entity.quests.QuestLevel
import ru.lanrafen.android.domain.entity.tasks.TaskFile
import ru.lanrafen.android.domain.entity.tasks.TaskRunResult
import ru.lanrafen.android.domain.entity.tasks.TaskRunUserSolution
import ru.lanrafen.android.domain.entity.tasks.TaskTitle

/**
 * Every remote call is wrapped in withContext(Dispatchers.IO), so callers may suspend on these
 * methods from the main thread; exceptions thrown by remote reach the caller.
 */
class Repository(
    private val remote: ApiService,
    private val localStore: PreferencesManager,
) {
    /**
     * The four bookmark getters differ only in the type tag passed to typeQueryParamsFor ("POST",
     * "LECTURE", "QUESTION", "TASK") and in the result type; filter, page and size pass through
     * unchanged.
     */
    suspend fun getBookmarksPosts(filter: String, page: Int, size: Int): List<BookmarkPost> {
        return withContext(Dispatchers.IO) {
            remote.getPostBookmarks(
                typeQueryParamsFor(
                    "POST",
                    filter,
                    page,
                    size
                )
            )
        }
    }

    suspend fun getPreviousLecture(nextLectureId: String): Lecture {
        return withContext(Dispatchers.IO) {
            remote.getPreviousLecture(nextLectureId)
        }
    }

    suspend fun resetTask(taskId: String): Boolean {
        return withContext(Dispatchers.IO) {
            remote.resetTask(taskId)
        }
    }

    suspend fun getProfile(): Profile {
        return withContext(Dispatchers.IO) {
            val profile = remote.getProfile()
            // The cache and the local store are written only after the remote fetch returns; if
            // that fetch throws, the previously stored profile is left as it was.
            cachedProfile = profile
            localStore.saveProfile(profile)
            profile
        }
    }

    suspend fun getQuestLevel(questId: String, levelNumber: Int): QuestLevel {
        return withContext(Dispatchers.IO) {
            remote.getQuestLevel(questId, levelNumber)
        }
    }

    suspend fun searchTaskTitles(query: String, limit: Int): List<TaskTitle> {
        return withContext(Dispatchers.IO) {
            remote.getTaskTitles(queryLimitParamsFor(query, limit))
        }
    }

    suspend fun getBookmarksLectures(
        filter: String,
        page: Int,
        size: Int
    ): List<BookmarkLecture> {
        return withContext(Dispatchers.IO) {
            remote.getLectureBookmarks(
                typeQueryParamsFor(
                    "LECTURE",
                    filter,
                    page,
                    size
                )
            )
        }
    }

    suspend fun getBookmarksQuestions(
        filter: String,
        page: Int,
        size: Int
    ): List<BookmarkQuestion> {
        return withContext(Dispatchers.IO) {
            remote.getQuestionBookmarks(
                typeQueryParamsFor(
                    "QUESTION",
                    filter,
                    page,
                    size
                )
            )
        }
    }

    suspend fun getBookmarksTasks(filter: String, page: Int, size: Int): List<BookmarkTask> {
        return withContext(Dispatchers.IO) {
            remote.getTaskBookmarks(
                typeQueryParamsFor(
                    "TASK",
                    filter,
                    page,
                    size
                )
            )
        }
    }

    suspend fun runTask(taskId: String, code: String, files: List<TaskFile>): TaskRunResult {
        return withContext(Dispatchers.IO) {
            // Requests all three stages: compile, execute, then validate.
            val userSolution =
                TaskRunUserSolution(mutableListOf("COMPILE", "EXECUTE", "VALIDATE"), files, code)
            remote.runTask(taskId, userSolution)
        }
    }

    suspend fun runTaskWithoutValidation(
        taskId: String,
        code: String,
        files: List<TaskFile>,
    ): TaskRunResult {
        return withContext(Dispatchers.IO) {
            // Same request as runTask but without the "VALIDATE" stage, so only compile and
            // execute are asked for.
            val userSolution =
                TaskRunUserSolution(mutableListOf("COMPILE", "EXECUTE"), files, code)
            remote.runTask(taskId, userSolution)
        }
    }

}
