package ru.lanrafen.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.domain.entity.fcm.FcmEventRequest
import ru.lanrafen.android.domain.entity.likes.LikeRequest
import ru.lanrafen.android.domain.entity.subscription.Subscription

/**
 * The constructor is private, so instances can only be created inside this class.
 */
class Repository private constructor(private val service: ApiService, private val localStore: PreferencesManager) {

    suspend fun openLecture(levelId: String, lessonId: Int, questionId: Int) =
        withContext(Dispatchers.IO) { service.openQuestLesson(levelId, lessonId, questionId) }


    /**
     * Unlike the other calls, this one is not moved to Dispatchers.IO, so it runs on the caller's
     * dispatcher.
     */
    suspend fun sendFcmEvent2(eventId: String, status: String, creationTs: Int, processedTs: Long) {
        // FcmEventRequest takes status before eventId, the reverse of this method's parameter
        // order.
        val request = FcmEventRequest(status, eventId, creationTs, processedTs = processedTs)
        service.reportFcmOpened(request)
    }


    suspend fun getAuthBySocialNetwork(socialNetwork: String, accessToken: String) =
            withContext(Dispatchers.IO) { service.getSocialSignupInfo(socialNetwork, accessTokenParamsFor(accessToken)) }

    suspend fun getPost(id: Int) =
            withContext(Dispatchers.IO) { service.getPost(id) }

    suspend fun purchaseProduct(productId: String, receipt: String) {
        withContext(Dispatchers.IO) { service.verifyAndroidPurchase(userPurchaseParamsFor(productId, receipt)) }
    }

    suspend fun getBestSubscription(): Subscription {
        return withContext(Dispatchers.IO) { service.getBestSubscription() }
    }

    /**
     * This overload looks a post up by its string key, while the Int overload looks it up by
     * numeric id.
     */
    suspend fun getPost(slug: String) =
            withContext(Dispatchers.IO) { service.getPostByKey(slug) }

    suspend fun purchaseProductHuawei(productId: String, purchaseData: String, signature: String) {
        withContext(Dispatchers.IO) { service.verifyHuaweiPurchase(purchaseParamsFor(productId, purchaseData, signature)) }
    }

    suspend fun getPosts(
            type: String,
            search: String?,
            sort: String?,
            lang: String?,
            start: Int,
            limit: Int) = withContext(Dispatchers.IO) { service.getPosts(
            filteredGroupParamsFor(type, search, sort, lang, start, limit)) }


    /**
     * This goes through the same likeDiscussion endpoint, sending a LikeRequest with default
     * values.
     */
    suspend fun removeDiscussionLikes(id: Int) =
            withContext(Dispatchers.IO) { service.likeDiscussion(id, LikeRequest()) }


    /**
     * The "COMMENT" type selects which bookmarks come back, and size and skip page through them.
     */
    suspend fun getBookmarksComments(filter: String?, size: Int, skip: Int) =
            withContext(Dispatchers.IO) { service.getCommentBookmarks(typeQueryParamsFor("COMMENT", filter, size, skip)) }


    suspend fun removeGroupMember(id: String, accountId: Int) =
            withContext(Dispatchers.IO) { service.deleteGroupMember(id, accountId) }


    suspend fun getBookmarksForumQuestions(filter: String?, size: Int, skip: Int) =
            withContext(Dispatchers.IO) { service.getForumQuestionBookmarks(typeQueryParamsFor("FORUM_QUESTION", filter, size, skip)) }

}
