package ru.lanrafen.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.domain.entity.forum.ForumQuestionRequest
import ru.lanrafen.android.domain.entity.groups.AddMemberRequest
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.domain.entity.groups.GroupMember
import ru.lanrafen.android.domain.entity.likes.LikeRequest
import ru.lanrafen.android.domain.entity.likes.Likes
import ru.lanrafen.android.domain.entity.profile.StudyInfo
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.domain.entity.tasks.validation.TaskValidationResult

/**
 * Wraps every remote call in withContext(Dispatchers.IO), so callers may invoke these from the
 * main thread. Failures from remote are rethrown to the caller, and cancelling the caller cancels
 * the call.
 */
class Repository(
    private val remote: ApiService,
    private val localStore: PreferencesManager,
) {

    suspend fun getStudySettingAsync(): StudyInfo {
        return withContext(Dispatchers.IO) { remote.getStudySettings() }
    }

    suspend fun uploadAvatarSource(avatarData: ByteArray): Any {
        return withContext(Dispatchers.IO) {
            remote.uploadAvatar(avatarPartFor(avatarData))
        }
    }

    suspend fun addCommentLikes(commentId: Int, id: Int, likeType: String): Likes {
        return withContext(Dispatchers.IO) {
            val request = LikeRequest(likeType)
            remote.addCommentLikes(commentId, id, request)
        }
    }

    /**
     * Paging values and the nullable filters go to remote unchanged, with no range check here.
     */
    suspend fun getGroups(type: String, search: String?, status: String?, page: Int, pageSize: Int): List<Group> {
        val res = withContext(Dispatchers.IO) { remote.getGroups(typedQueryParamsFor(type, search, status, page, pageSize)) }
        
        return res
    }

    suspend fun getTask(taskId: String): Task {
        return withContext(Dispatchers.IO) { remote.fetchTask(taskId) }
    }

    suspend fun uploadCommentImageSource(bytes: ByteArray, fileName: String): String {
        // The fixed "COMMENT" type tags this upload as a comment image, separate from avatar
        // uploads.
        return withContext(Dispatchers.IO) { remote.uploadImage(typeParamsFor("COMMENT"), picturePartFor(bytes, fileName)) }
    }

    suspend fun addDiscussionLikes(discussionId: Int, type: String): Likes {
        return withContext(Dispatchers.IO) {
            val request = LikeRequest(type)
            remote.addDiscussionLikes(discussionId, request)
        }
    }

    suspend fun getTaskDetails(taskId: String): Task {

        return withContext(Dispatchers.IO) { remote.getTaskDetails(taskId) }
    }

    suspend fun validateTask(solution: String): TaskValidationResult {
        return withContext(Dispatchers.IO) { remote.completeTaskValidation(solution) }
    }

    suspend fun addForumQuestion(title: String, content: String): ForumQuestion {
        return withContext(Dispatchers.IO) {
            val request = ForumQuestionRequest(title, content)
            remote.createForumQuestion(request)
        }
    }

    /**
     * These three task getters call different remote methods: fetchTask, getTaskDetails and
     * getTask.
     */
    suspend fun getTaskInfo(taskId: String): Task {
        return withContext(Dispatchers.IO) { remote.getTask(taskId) }
    }

    suspend fun addMemberToGroup(groupId: String): GroupMember {
        // The cached user id is read inside the IO block each time this runs, not once when the
        // repository is built.
        return withContext(Dispatchers.IO) { remote.addGroupMember(groupId, AddMemberRequest(getCachedUserId())) }
    }


}
