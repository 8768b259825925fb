package ru.lanrafen.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.domain.entity.fcm.FcmEventRequest
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.domain.entity.notification.Notification
import ru.lanrafen.android.domain.entity.questions.QuestionRequest
import ru.lanrafen.android.domain.entity.schedule.Schedule
import ru.lanrafen.android.domain.entity.settings.SocialNetworkInfo

/**
 * Every method except sendFcmEvent moves its work to Dispatchers.IO, so callers may invoke them
 * from the main thread.
 */
class Repository(
    private val remote: ApiService,
    private val localStore: PreferencesManager
) {

    suspend fun deleteForumQuestion(questionId: Int) = withContext(Dispatchers.IO) {
        remote.deleteForumQuestion(questionId)
    }

    suspend fun isBookmarkAdded(questionId: String) = withContext(Dispatchers.IO) {
        remote.isBookmarked(questionId)
    }

    suspend fun deleteQuestion(questionId: Int) = withContext(Dispatchers.IO) {
        remote.deleteQuestion(questionId)
    }

    /**
     * Local preference reads also run on Dispatchers.IO, off the caller's thread.
     */
    suspend fun isFCMTokenSent() =
        withContext(Dispatchers.IO) { localStore.isFcmTokenSent() }

    suspend fun deleteSchedule(schedule: Schedule): Boolean =
        withContext(Dispatchers.IO) {
            remote.deleteSchedule(schedule.id)
        }

    suspend fun getNextLecture(questionId: String) = withContext(Dispatchers.IO) {
        remote.getNextLecture(questionId)
    }

    suspend fun isUserLogin() = withContext(Dispatchers.IO) { localStore.isUserLoggedIn() }

    suspend fun detachSocialNetwork(sn: SocialNetworkInfo) = withContext(Dispatchers.IO) {
        remote.deleteSocialNetwork(sn)
    }

    suspend fun getNotification(notificationId: Int) = withContext(Dispatchers.IO) {
        remote.getNotification(notificationId)
    }

    suspend fun markQuestionAsSolved(questionId: Int) = withContext(Dispatchers.IO) {
        // Only the status field is set in the update request.
        remote.updateQuestion(
            questionId,
            QuestionRequest(status = "SOLVED")
        )
    }

    suspend fun getAchievements() =
        withContext(Dispatchers.IO) { remote.getUserAchievements() }

    /**
     * Unlike the other methods, this one does not switch dispatchers, so the request runs on the
     * caller's context.
     */
    suspend fun sendFcmEvent(
        pushId: String,
        eventName: String,
        deviceId: Int,
        occurredAt: Long
    ) {
        // FcmEventRequest takes eventName before pushId, the reverse of this method's parameters;
        // both are String, so swapping them would still compile.
        val payload =
            FcmEventRequest(eventName, pushId, deviceId, timestamp = occurredAt)
        remote.reportFcmDelivered(payload)
    }

    suspend fun getAllGroups(): List<Group> =
        withContext(Dispatchers.IO) {
            // The same fixed arguments are sent on every call, so no caller input shapes this
            // query.
            remote.getGroups(typedQueryParamsFor("", "", "", -1, -1))
        }

    suspend fun getNotifications(start: Int, size: Int): List<Notification> =
        withContext(Dispatchers.IO) {
            remote.getNotifications(offsetLimitParamsFor(start, size))
        }

}
