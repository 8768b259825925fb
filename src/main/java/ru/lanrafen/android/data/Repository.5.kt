package ru.lanrafen.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.domain.entity.auth.AuthLoginInfo
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.profile.ChangeEmail
import ru.lanrafen.android.domain.entity.profile.ChangePassword
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.domain.entity.tip.Tip
import ru.lanrafen.android.achievements.PreferencesManager

/**
 * Every network call is wrapped in withContext(Dispatchers.IO), so these suspend functions can be
 * called from the main thread.
 */
class Repository(private val remote: ApiService, private val localStore: PreferencesManager) {

    private var cachedProfile: Profile? = null

    suspend fun getLectures(
        type: String,
        sort: String,
        search: String,
        offset: Int,
        limit: Int
    ): List<Lecture> = withContext(Dispatchers.IO) {
        // Offset and limit pass through unchanged, so paging is left entirely to the caller.
        remote.getLectures(
            questLevelParamsFor(
                type = type,
                sort = sort,
                search = search,
                offset = offset,
                limit = limit,
            )
        )
    }
    suspend fun getTips(
        sort: String,
        limit: Int
    ): List<Tip> = withContext(Dispatchers.IO) {
        remote.getTips(
            taskPriorityParamsFor(
                sort = sort,
                limit = limit,
            )
        )
    }

    suspend fun changePassword(
        changePassword: ChangePassword
    ): Boolean = withContext(Dispatchers.IO) {
        remote.changePassword(changePassword = changePassword)
    }
    /**
     * The return type is whatever remote.deleteAccount() returns, since none is declared here.
     */
    suspend fun deleteAccount() = withContext(Dispatchers.IO) {
        remote.deleteAccount()
    }
    suspend fun changeEmail(
        changeEmail: ChangeEmail
    ): Profile = withContext(Dispatchers.IO) {
        remote.changeEmail(changeEmail = changeEmail)
    }
    suspend fun getLoginByEmail(loginInfo: AuthLoginInfo): String = withContext(Dispatchers.IO) {
        remote.loginWithEmail(
            clientParamsFor(),
            authLoginInfo = loginInfo,
        )
    }
    /**
     * Only the first field of AuthLoginInfo carries the secret key, with the other two null, and
     * no client params are sent, unlike email login.
     */
    suspend fun getLoginBySecretKey(secretKey: String): String = withContext(Dispatchers.IO) {
        remote.loginWithSecret(
            AuthLoginInfo(secretKey, null, null)
        )
    }
    suspend fun getLogout(): Boolean = withContext(Dispatchers.IO) {
        remote.logout()
    }

    // Prefers the in-memory profile, then the stored one; -1 when neither is known.
    fun getCachedUserId(): Int {
        return cachedProfile?.id ?: localStore.getProfile()?.id ?: -1
    }

    suspend fun getUnreadNotificationsCount(): Int = withContext(Dispatchers.IO) {
        remote.getUnreadNotificationCount()
    }

    suspend fun deleteComment(discussionId: Int, commentId: Int): Boolean =
        withContext(Dispatchers.IO) {
            remote.deleteDiscussionComment(
                discussionId = discussionId,
                commentId = commentId
            )
        }

    suspend fun isBannerActive(): Boolean = withContext(Dispatchers.IO) {
        remote.isSaleActive()
    }

    suspend fun deleteFCMToken() = withContext(Dispatchers.IO) {
        // The stored FCM token is read inside the IO context, so the preferences read also stays
        // off the caller's thread.
        remote.deleteFcmToken(identifierParamsFor(localStore.getFcmToken()))
    }
}
