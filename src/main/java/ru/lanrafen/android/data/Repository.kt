package ru.lanrafen.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.domain.entity.profile.PersonalData
import ru.lanrafen.android.domain.entity.profile.PersonalInfo
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.domain.entity.settings.MeLanguageManage
import ru.lanrafen.android.domain.entity.tasks.TaskTemplate

/**
 * Builds request parameter maps for ApiService and runs each network call on Dispatchers.IO, so
 * callers may invoke these suspend functions from the main thread.
 */
class Repository(private val service: ApiService, private val preferencesManager: PreferencesManager) {

    private fun queryLimitParams(query: String, limit: Int) =
        mapOf("query" to query, "limit" to limit.toString())

    private fun filteredPageParams(
        filter: String,
        query: String,
        order: String,
        offset: Int,
        limit: Int
    ): Map<String, String> {
        // filter and order are always sent, and query only when non-empty. For example, filter
        // "all", query "", order "new", offset 20, limit 10 gives filter, order, offset=20 and
        // limit=10.
        val params = mutableMapOf("filter" to filter)
        if (query.isNotEmpty()) params["query"] = query
        params["order"] = order
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        return params
    }

    /**
     * The !! throws NullPointerException when accessToken is null, so callers must pass a non-null
     * token.
     */
    private fun accessTokenParams(accessToken: String?) =
        mapOf("accessToken" to accessToken!!)

    private fun taskKidParams(taskKid: String) =
        mapOf("taskKID" to taskKid)

    private fun taskPriorityParams(
        taskKid: String,
        priority: Int
    ) = mapOf("taskKID" to taskKid, "priority" to priority.toString())

    private fun groupKidParams(
        groupKid: String,
        order: String,
        offset: Int,
        limit: Int
    ) = mapOf("groupKid" to groupKid, "order" to order, "offset" to offset.toString(), "limit" to limit.toString())

    private fun typedQueryParams(
        query: String,
        type: String,
        order: String,
        offset: Int,
        limit: Int
    ): Map<String, String> {
        // Empty query, type or order strings are left out rather than sent as empty values.
        val params = mutableMapOf<String, String>()
        if (query.isNotEmpty())
            params["query"] = query
        if (type.isNotEmpty())
            params["type"] = type
        if (order.isNotEmpty())
            params["order"] = order
        // Paging params are sent only when offset is not -1
        if (offset != -1)
            params["offset"] = offset.toString()
        if (offset != -1)
            params["limit"] = limit.toString()
        return params
    }

    private fun typeParams(type:String) =
        mapOf("type" to type)

    private fun meLanguageManage(language:String) =
        MeLanguageManage(language)

    private fun questLevelLessonParams(
        quest: Int,
        level: Int,
        lesson: Int
    ) = mapOf("quest" to quest.toString(), "level" to level.toString(), "lesson" to lesson.toString())

    private fun filterQuestLevelParams(
        filter: String,
        quest: String,
        level: Int,
        lesson: Int
    ) = mapOf("filter" to filter, "quest" to quest, "level" to level.toString(), "lesson" to lesson.toString())

    private fun questProfileParams(
        filter: String,
        profile: String,
        query: String,
        quest: String,
        level: String,
        status: String,
        offset: Int,
        limit: Int
    ): Map<String, String> {
        // filter and profile are always present. The optional filters are added only when
        // non-empty, and offset and limit are always sent.
        val params = mutableMapOf("filter" to filter, "profile" to profile)
        if (query.isNotEmpty()) params["query"] = query
        if (quest.isNotEmpty()) params["quest"] = quest
        if (level.isNotEmpty()) params["level"] = level
        if (status.isNotEmpty()) params["status"] = status
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        return params
    }

    private fun questLevelParams(
        query: String,
        quest: String,
        level: String,
        offset: Int,
        limit: Int
    ): Map<String, String> {
        val params = mutableMapOf<String, String>()
        if (query.isNotEmpty()) params["query"] = query
        if (quest.isNotEmpty()) params["quest"] = quest
        if (level.isNotEmpty()) params["level"] = level
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        return params
    }

    private fun avatarPart(bytes: ByteArray): MultipartBody.Part {
        // The whole array is sent, from index 0 to bytes.size. An empty array gives a zero-length
        // body.
        val requestBody = bytes.toRequestBody("image/*".toMediaTypeOrNull(), 0, bytes.size)
        // The form field is "file" and the file name is always "avatar".
        return MultipartBody.Part.createFormData("file", "avatar", requestBody)
    }

    private fun picturePart(bytes: ByteArray, name: String): MultipartBody.Part {
        val requestBody = bytes.toRequestBody(
            "image/*".toMediaTypeOrNull(),
            0,
            bytes.size
        )
        // The form field here is "image". The file name is "picture." plus name, so "png" gives
        // "picture.png".
        return MultipartBody.Part.createFormData("image", "picture.$name", requestBody)
    }

    private fun offsetLimitParams(offset: Int, limit: Int) =
        mapOf("offset" to offset.toString(), "limit" to limit.toString())

    private fun tokenParams(accessToken: String) =
        mapOf("accessToken" to accessToken)

    /**
     * Unlike the other builders, this map holds a Boolean value, not a String.
     */
    private fun statusParams(status: Boolean) =
        mapOf("status" to status)

    private fun clientParams() =
        mapOf("client" to "MOBILE")

    private fun typeQueryParams(type: String, query: String, offset: Int, limit: Int): Map<String, String> {
        // type is always sent, even when empty, while query is sent only when non-empty.
        val params =
            mutableMapOf("type" to type)
        if (query.isNotEmpty()) params["query"] = query
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        return params
    }

    private fun filteredGroupParams(
        filter: String,
        query: String,
        groupType: String,
        order: String,
        offset: Int,
        limit: Int
    ): Map<String, String> {
        // Only filter, offset and limit are always sent. Empty query, groupType or order strings
        // are omitted.
        val params = mutableMapOf("filter" to filter)
        if (query.isNotEmpty()) params["query"] = query
        if (groupType.isNotEmpty()) params["groupType"] = groupType
        if (order.isNotEmpty()) params["order"] = order
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        return params
    }

    private fun purchaseParams(
        productId: String,
        subscriptionId: String,
        purchaseToken: String
    ) = mapOf("productId" to productId, "purchaseToken" to purchaseToken, "subscriptionId" to subscriptionId)

    private fun userPurchaseParams(
        productId: String,
        userPurchaseToken: String
    ) =
        mapOf("productId" to productId, "userPurchaseToken" to userPurchaseToken)

    private fun questFilterParams(
        filter: String,
        query: String,
        task: String,
        quest: String,
        level: String,
        type: String,
        status: String,
        order: String,
        offset: Int,
        limit: Int
    ): Map<String, String> {
        // Every text filter except filter itself is dropped when empty. Offset and limit are
        // always included.
        val params = mutableMapOf("filter" to filter)
        if (query.isNotEmpty()) params["query"] = query
        if (task.isNotEmpty()) params["task"] = task
        if (quest.isNotEmpty()) params["quest"] = quest
        if (level.isNotEmpty()) params["level"] = level
        if (type.isNotEmpty()) params["type"] = type
        if (status.isNotEmpty()) params["status"] = status
        if (order.isNotEmpty()) params["order"] = order
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        return params
    }

    private fun firstLevelOnlyParams(firstLevelOnly: Boolean) =
        mapOf("firstLevelOnly" to firstLevelOnly.toString())

    private fun lastCommentParams(
        order: String,
        limit: Int,
        lastTime: String,
        lastCommentId: String
    ): Map<String, String> {
        // order and limit are always sent. last_time and last_comment_id are sent only when
        // non-empty, so passing empty strings requests the first page. These keys use snake_case,
        // unlike the other builders.
        val params = mutableMapOf("order" to order, "limit" to limit.toString())
        if (lastTime.isNotEmpty()) params["last_time"] = lastTime
        if (lastCommentId.isNotEmpty()) params["last_comment_id"] = lastCommentId
        return params
    }

    private fun statusFilterParams(
        query: String,
        status: String,
        quest: String,
        level: String
    ): Map<String, String> {
        val params = mutableMapOf<String, String>()
        if (query.isNotEmpty()) params["query"] = query
        if (quest.isNotEmpty()) params["quest"] = quest
        if (level.isNotEmpty()) params["level"] = level
        // status is always sent, even when empty, while the other filters are dropped when empty.
        params["status"] = status
        return params
    }

    /**
     * Every request built here carries the same client marker as clientParams and a fixed captcha
     * field, and only the email varies.
     */
    private fun emailParams(email: String) =
        mapOf("email" to email, "greCaptchaResponse" to "", "client" to "MOBILE")

    private fun welcomePageParams() =
        mapOf("welcomePageId" to "android")

    private fun identifierParams(identifier: String) =
        mapOf("identifier" to identifier)

    private var cachedProfile: Profile? = null
    suspend fun getForumQuestion(id: Int): ForumQuestion = withContext(Dispatchers.IO) {
        service.getForumQuestion(id)
    }

    suspend fun getRightTaskSolution(taskId: String): TaskTemplate = withContext(Dispatchers.IO) {
        val solution = service.getTaskSolution(taskId)
        solution
    }

    suspend fun updatePersonalInfo(name: String): PersonalInfo = withContext(Dispatchers.IO) {
        // The name is wrapped with the second PersonalData argument fixed to true.
        val personalData =
            PersonalInfo(myPersonalData = PersonalData(name, true))
        service.updatePersonalInfo(personalData)
    }

    suspend fun getForumQuestions(
        filter: String,
        query: String,
        order: String,
        offset: Int,
        limit: Int
    ): List<ForumQuestion> = withContext(Dispatchers.IO) {
        val params = filteredPageParams(filter, query, order, offset, limit)
        service.getForumQuestions(params)
    }
}
