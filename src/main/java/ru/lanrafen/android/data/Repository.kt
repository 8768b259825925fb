/*
 * Turns app-level requests into calls on the remote ApiService, and most methods run those calls
 * inside withContext(Dispatchers.IO). Private helpers turn plain arguments into string query maps,
 * multipart image parts or request objects, and the public suspend methods pass them to one remote
 * call and return its result. Two kinds of state are shared. The cachedProfile field is filled by
 * getProfile and setProfile and read through getCachedProfile and getCachedUserId.
 * PreferencesManager keeps the stored profile, the scenario id, the FCM token and its sent flag.
 * saveToken must run before sendFCMToken or deleteFCMToken, which read the token back from that
 * store.
 */
package ru.lanrafen.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.domain.entity.auth.AppGeneralInfo
import ru.lanrafen.android.domain.entity.auth.AuthLoginInfo
import ru.lanrafen.android.domain.entity.auth.RegistrationRequest
import ru.lanrafen.android.domain.entity.auth.SocialNetworkEntity
import ru.lanrafen.android.domain.entity.bookmark.BookmarkLecture
import ru.lanrafen.android.domain.entity.bookmark.BookmarkPost
import ru.lanrafen.android.domain.entity.bookmark.BookmarkQuestion
import ru.lanrafen.android.domain.entity.bookmark.BookmarkTask
import ru.lanrafen.android.domain.entity.comments.Comment
import ru.lanrafen.android.domain.entity.comments.CommentEditRequest
import ru.lanrafen.android.domain.entity.comments.CommentReplyRequest
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.fcm.FcmEventRequest
import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.domain.entity.forum.ForumQuestionRequest
import ru.lanrafen.android.domain.entity.groups.AddMemberRequest
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.domain.entity.groups.GroupMember
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.likes.LikeRequest
import ru.lanrafen.android.domain.entity.likes.Likes
import ru.lanrafen.android.domain.entity.notification.Notification
import ru.lanrafen.android.domain.entity.profile.ChangeEmail
import ru.lanrafen.android.domain.entity.profile.ChangePassword
import ru.lanrafen.android.domain.entity.profile.PersonalData
import ru.lanrafen.android.domain.entity.profile.PersonalInfo
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.domain.entity.profile.StudyInfo
import ru.lanrafen.android.domain.entity.profile.UpdateProfileRequest
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.questions.QuestionRequest
import ru.lanrafen.android.domain.entity.quests.Quest
import ru.lanrafen.android.domain.entity.quests.QuestLevel
import ru.lanrafen.android.domain.entity.quiz.AnswerRequest
import ru.lanrafen.android.domain.entity.quiz.Quiz
import ru.lanrafen.android.domain.entity.quiz.QuizQuestion
import ru.lanrafen.android.domain.entity.quiz.QuizQuestionResult
import ru.lanrafen.android.domain.entity.schedule.Schedule
import ru.lanrafen.android.domain.entity.schedule.ScheduleRequest
import ru.lanrafen.android.domain.entity.settings.MeLanguageManage
import ru.lanrafen.android.domain.entity.settings.SocialNetworkInfo
import ru.lanrafen.android.domain.entity.subscription.Subscription
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.domain.entity.tasks.TaskFile
import ru.lanrafen.android.domain.entity.tasks.TaskRunResult
import ru.lanrafen.android.domain.entity.tasks.TaskRunUserSolution
import ru.lanrafen.android.domain.entity.tasks.TaskTemplate
import ru.lanrafen.android.domain.entity.tasks.TaskTitle
import ru.lanrafen.android.domain.entity.tasks.validation.TaskValidationResult
import ru.lanrafen.android.domain.entity.tip.Tip

/**
 * Holds the API client and the preferences store. The only state kept in the class itself is the
 * profile cache, so two instances would each keep their own cachedProfile even when given the same
 * store.
 */
class Repository(private val remote: ApiService, private val localStore: PreferencesManager) {

    /**
     * Both keys are always present: an empty query still produces a "query" entry, unlike the
     * builders below that drop empty strings. Only searchTaskTitles uses it.
     */
    private fun queryLimitParamsFor(query: String, limit: Int) =
        mapOf("query" to query, "limit" to limit.toString())

    /**
     * filter, order, offset and limit are always sent, and only query is left out when empty. For
     * example, filter "ALL", query "", order "NEW", offset 20 and limit 10 give four entries with
     * no query key.
     */
    private fun filteredPageParams(
        filter: String,
        query: String,
        order: String,
        offset: Int,
        limit: Int
    ): Map<String, String> {
        val params = mutableMapOf("filter" to filter)
        if (query.isNotEmpty()) params["query"] = query
        params["order"] = order
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        return params
    }

    /**
     * The !! turns a null access token into a NullPointerException while the map is being built,
     * before any network call. getAuthBySocialNetwork passes its nullable argument straight here.
     */
    private fun accessTokenParamsFor(accessToken: String?) =
        mapOf("accessToken" to accessToken!!)

    private fun taskKidParams(taskKid: String) =
        mapOf("taskKID" to taskKid)

    /**
     * Builds the two-entry map for getTips, with priority sent as its decimal string, so priority
     * 2 becomes "2".
     */
    private fun taskPriorityParamsFor(
        taskKid: String,
        priority: Int
    ) = mapOf("taskKID" to taskKid, "priority" to priority.toString())

    /**
     * All four values are always sent. The key is spelled "groupKid" here, not "taskKID" as in the
     * task helpers.
     */
    private fun groupKidParamsFor(
        groupKid: String,
        order: String,
        offset: Int,
        limit: Int
    ) = mapOf("groupKid" to groupKid, "order" to order, "offset" to offset.toString(), "limit" to limit.toString())

    /**
     * Each text argument is added only when it is non-empty, so an all-empty call yields a map
     * holding at most the paging keys.
     */
    private fun typedQueryParamsFor(
        query: String,
        type: String,
        order: String,
        offset: Int,
        limit: Int
    ): Map<String, String> {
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
        // limit follows offset's -1 check, not its own value. getAllGroups passes -1 for both and
        // so sends an empty map, while offset 0 with limit 20 sends "0" and "20".
        if (offset != -1)
            params["limit"] = limit.toString()
        return params
    }

    /**
     * The single value picks the upload category; the callers in this class pass "ARTICLE" or
     * "COMMENT".
     */
    private fun typeParamsFor(type:String) =
        mapOf("type" to type)

    /**
     * Wraps the language code in the request body used by setContentLanguage; the code is not
     * checked here.
     */
    private fun meLanguageManageFor(language:String) =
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

    /**
     * filter, profile, offset and limit are always sent, while query, quest, level and status are
     * each dropped when empty. With quest "" and status "DONE", the map holds filter, profile,
     * status, offset and limit.
     */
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
        val params = mutableMapOf("filter" to filter, "profile" to profile)
        if (query.isNotEmpty()) params["query"] = query
        if (quest.isNotEmpty()) params["quest"] = quest
        if (level.isNotEmpty()) params["level"] = level
        if (status.isNotEmpty()) params["status"] = status
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        return params
    }

    /**
     * Unlike typedQueryParamsFor, this helper always adds the paging keys, so an offset of -1
     * would be sent as the literal "-1".
     */
    private fun questLevelParamsFor(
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

    /**
     * Wraps the whole byte array, from index 0 for bytes.size bytes, as a form part named "file"
     * with the file name "avatar" and a wildcard image media type.
     */
    private fun avatarPartFor(bytes: ByteArray): MultipartBody.Part {
        val requestBody = bytes.toRequestBody("image/*".toMediaTypeOrNull(), 0, bytes.size)
        return MultipartBody.Part.createFormData("file", "avatar", requestBody)
    }

    /**
     * Builds the same kind of body as avatarPartFor, but the form field is "image" and the file
     * name is "picture." plus the caller's name, so the name "png" gives "picture.png".
     */
    private fun picturePartFor(bytes: ByteArray, name: String): MultipartBody.Part {
        val requestBody = bytes.toRequestBody(
            "image/*".toMediaTypeOrNull(),
            0,
            bytes.size
        )
        return MultipartBody.Part.createFormData("image", "picture.$name", requestBody)
    }

    /**
     * Sends offset and limit exactly as given; negative values are not checked.
     */
    private fun offsetLimitParamsFor(offset: Int, limit: Int) =
        mapOf("offset" to offset.toString(), "limit" to limit.toString())

    private fun tokenParams(accessToken: String) =
        mapOf("accessToken" to accessToken)

    /**
     * Unlike the other helpers, this map holds a Boolean value rather than a String, so its type
     * is Map<String, Boolean>.
     */
    private fun statusParamsFor(status: Boolean) =
        mapOf("status" to status)

    /**
     * Shared by getLoginByEmail and getRegistrationByEmail. A new map is built on each call.
     */
    private fun clientParamsFor() =
        mapOf("client" to "MOBILE")

    /**
     * type, offset and limit are always present, and query is dropped when empty. The bookmark
     * methods pass a fixed type and the user's filter text as query, so filter "" with page 0 and
     * size 20 gives type, offset "0" and limit "20".
     */
    private fun typeQueryParamsFor(type: String, query: String, offset: Int, limit: Int): Map<String, String> {
        val params =
            mutableMapOf("type" to type)
        if (query.isNotEmpty()) params["query"] = query
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        return params
    }

    /**
     * filter, offset and limit are always sent, while query, groupType and order are each dropped
     * when empty.
     */
    private fun filteredGroupParamsFor(
        filter: String,
        query: String,
        groupType: String,
        order: String,
        offset: Int,
        limit: Int
    ): Map<String, String> {
        val params = mutableMapOf("filter" to filter)
        if (query.isNotEmpty()) params["query"] = query
        if (groupType.isNotEmpty()) params["groupType"] = groupType
        if (order.isNotEmpty()) params["order"] = order
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        return params
    }

    /**
     * Values are matched to keys by name, not by position, so each argument lands under the key
     * with its own name whatever the map's listing order.
     */
    private fun purchaseParamsFor(
        productId: String,
        subscriptionId: String,
        purchaseToken: String
    ) = mapOf("productId" to productId, "purchaseToken" to purchaseToken, "subscriptionId" to subscriptionId)

    /**
     * Used by purchaseProduct, where the caller's receipt string becomes the userPurchaseToken
     * value.
     */
    private fun userPurchaseParamsFor(
        productId: String,
        userPurchaseToken: String
    ) =
        mapOf("productId" to productId, "userPurchaseToken" to userPurchaseToken)

    /**
     * Only filter, offset and limit are always sent. Each of the seven text filters is added only
     * when non-empty, so a getQuestions call with every text argument empty sends a three-key map.
     */
    private fun questFilterParamsFor(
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

    /**
     * Sends the flag as the string "true" or "false".
     */
    private fun firstLevelOnlyParamsFor(firstLevelOnly: Boolean) =
        mapOf("firstLevelOnly" to firstLevelOnly.toString())

    /**
     * order and limit are always present. The two cursor keys use snake_case names and are each
     * dropped when empty, so a first page with both cursors empty sends only order and limit.
     */
    private fun lastCommentParamsFor(
        order: String,
        limit: Int,
        lastTime: String,
        lastCommentId: String
    ): Map<String, String> {
        val params = mutableMapOf("order" to order, "limit" to limit.toString())
        if (lastTime.isNotEmpty()) params["last_time"] = lastTime
        if (lastCommentId.isNotEmpty()) params["last_comment_id"] = lastCommentId
        return params
    }

    /**
     * status is added even when empty, unlike query, quest and level, so the map always has at
     * least one entry; there are no paging keys.
     */
    private fun statusFilterParamsFor(
        query: String,
        status: String,
        quest: String,
        level: String
    ): Map<String, String> {
        val params = mutableMapOf<String, String>()
        if (query.isNotEmpty()) params["query"] = query
        if (quest.isNotEmpty()) params["quest"] = quest
        if (level.isNotEmpty()) params["level"] = level
        params["status"] = status
        return params
    }

    /**
     * Every request built here carries the same client marker as clientParamsFor and a fixed captcha
     * field, and only the email varies.
     */
    private fun emailParamsFor(email: String) =
        mapOf("email" to email, "greCaptchaResponse" to "", "client" to "MOBILE")

    /**
     * A fixed single-entry map sent with anonymous sign-up.
     */
    private fun welcomePageParamsFor() =
        mapOf("welcomePageId" to "android")

    /**
     * Wraps the stored FCM token under "identifier" for the delete request.
     */
    private fun identifierParamsFor(identifier: String) =
        mapOf("identifier" to identifier)

    /**
     * In-memory copy of the last profile returned by getProfile or setProfile. It starts null in
     * each new Repository, and readers then fall back to the copy in PreferencesManager. No method
     * here resets it to null, so getLogout and deleteAccount leave it set.
     */
    private var cachedProfile: Profile? = null
    /**
     * Like most methods below, the call is moved onto Dispatchers.IO so callers may invoke it from
     * the main thread, and any exception thrown by ApiService reaches the caller through
     * withContext.
     */
    suspend fun getForumQuestion(id: Int): ForumQuestion = withContext(Dispatchers.IO) {
        remote.getForumQuestion(id)
    }

    /**
     * Calls ApiService.getTaskSolution by task id, which differs from this class's own
     * getTaskSolution, which asks getQuestionFiles by question id.
     */
    suspend fun getRightTaskSolution(taskId: String): TaskTemplate = withContext(Dispatchers.IO) {
        val solution = remote.getTaskSolution(taskId)
        solution
    }

    /**
     * The name is wrapped as PersonalData with a true second flag, and it is the only field set on
     * the PersonalInfo that is sent.
     */
    suspend fun updatePersonalInfo(name: String): PersonalInfo = withContext(Dispatchers.IO) {
        val personalData =
            PersonalInfo(name = PersonalData(name, true))
        remote.updatePersonalInfo(personalData)
    }

    suspend fun getForumQuestions(
        filter: String,
        query: String,
        order: String,
        offset: Int,
        limit: Int
    ): List<ForumQuestion> = withContext(Dispatchers.IO) {
        // An empty query is omitted, while filter and order are sent even when empty.
        val params = filteredPageParams(filter, query, order, offset, limit)
        remote.getForumQuestions(params)
    }

    /**
     * Возвращает ID основного квеста ("QUEST_JAVA_SYNTAX").
     * Если ID нет в памяти, сначала спрашивает API, потом сохраняет.
     */
    suspend fun getScenarioId(): Int {
        // 1. Пытаемся восстановить ID из памяти
        val localId = localStore.getScenarioId()

        // -1 означает, что ID ещё не сохранён
        if (localId != -1) {
            // A stored id returns with no network call and no dispatcher switch, so after the
            // first success this method reads only local storage.
            return localId
        }

        // 2. Если в памяти нет, идем в сеть
        val mainProject = remote.getQuest("QUEST_JAVA_SYNTAX")
        // No withContext wraps this method, so the store read and the remote call run on the
        // caller's dispatcher. If the remote call throws, nothing is saved and the next call goes
        // to the network again.
        val newId = mainProject.id

        // 3. Сохраняем полученный ID в локальное хранилище
        localStore.setScenarioId(newId)

        return newId
    }

    // Обновление данных аккаунта пользователя
    suspend fun updateProfile(firstName: String, lastName: String): String = withContext(Dispatchers.IO) {
        // Sends first and last name together and returns the server's String unchanged; neither
        // the in-memory nor the stored profile is updated.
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
        desc: String?,
        hide: Boolean?
    ): Question = withContext(Dispatchers.IO) {
        // A null hide is passed through unchanged as attachSolution.
        val requestBody = QuestionRequest(title, sub, desc, attachSolution = hide)
        // This uses the same endpoint as markQuestionAsSolved, but sends the text fields instead
        // of a status.
        remote.updateQuestion(questId, requestBody)
    }

    // Получение общей информации о приложении
    suspend fun getGeneralInfo(): AppGeneralInfo = withContext(Dispatchers.IO) {
        remote.getGeneralInfo()
    }

    // Сохранение времени и дня недели расписания
    suspend fun updateSchedule(schedule: Schedule): Schedule = withContext(Dispatchers.IO) {
        // The schedule's id picks the record, and only time and dayOfWeek go in the body; any
        // other Schedule fields are not sent.
        remote.updateSchedule(schedule.id, ScheduleRequest(schedule.time, schedule.dayOfWeek))
    }

    // Запрос информации о конкретной группе
    suspend fun getGroup(id: String): Group = withContext(Dispatchers.IO) {
        remote.getGroup(id)
    }

    // Выгрузка изображения для статьи на сервер
    suspend fun uploadArticleImageSource(raw: ByteArray, name: String): String =
        withContext(Dispatchers.IO) {
            // The upload type "ARTICLE" goes as a query map and the picture as a multipart part
            // named "image"; the server's String reply is returned.
            remote.uploadImage(
                options = typeParamsFor("ARTICLE"),
                file = picturePartFor(raw, name)
            )
        }

    // Получение постов группы
    suspend fun getGroupPosts(gId: String, kId: String?, shift: Int, pack: Int): List<Post> =
        withContext(Dispatchers.IO) {
            remote.getPosts(groupKidParamsFor(gId, kId.orEmpty(), shift, pack))
        }

    // Список доступных социальных сетей
    suspend fun getSocialNetworks(): List<SocialNetworkInfo> = withContext(Dispatchers.IO) {
        remote.getSocialNetworks()
    }

    // Загрузка фото профиля
    suspend fun uploadAvatarImage(base64: String) = withContext(Dispatchers.IO) {
        // The image is sent as a base64 String rather than a multipart part, unlike
        // uploadAvatarSource.
        remote.uploadAvatarBase64(base64)
    }

    suspend fun getStudySettingAsync(): StudyInfo {
        return withContext(Dispatchers.IO) { remote.getStudyInfo() }
    }

    suspend fun uploadAvatarSource(avatarData: ByteArray): Any {
        return withContext(Dispatchers.IO) {
            // The avatar bytes are sent whole as one multipart part. The result type is Any, so
            // callers receive whatever the API method returns.
            remote.uploadPrivateAvatarSource(avatarPartFor(avatarData))
        }
    }

    suspend fun addCommentLikes(commentId: Int, id: Int, likeType: String): Likes {
        return withContext(Dispatchers.IO) {
            val request = LikeRequest(likeType)
            // commentId and id are passed in that order to the API, and the like type travels in
            // the request body.
            remote.likeDiscussionComment(commentId, id, request)
        }
    }

    suspend fun getGroups(type: String, search: String?, status: String?, page: Int, pageSize: Int): List<Group> {
        // A null search or status becomes an empty string and is then left out by
        // typedQueryParamsFor. page is used as the offset value, so a page of -1 also drops limit.
        val res = withContext(Dispatchers.IO) { remote.getGroups(typedQueryParamsFor(search.orEmpty(), type, status.orEmpty(), page, pageSize)) }
        
        return res
    }

    suspend fun getTask(taskId: String): Task {
        return withContext(Dispatchers.IO) { remote.fetchTask(taskId) }
    }

    suspend fun uploadCommentImageSource(bytes: ByteArray, fileName: String): String {
        // Performs the same upload as the article case, with type "COMMENT".
        return withContext(Dispatchers.IO) { remote.uploadImage(typeParamsFor("COMMENT"), picturePartFor(bytes, fileName)) }
    }

    suspend fun addDiscussionLikes(discussionId: Int, type: String): Likes {
        return withContext(Dispatchers.IO) {
            // The type string is passed through unchanged. removeDiscussionLikes sends a
            // LikeRequest built with no argument to this same endpoint.
            val request = LikeRequest(type)
            remote.likeDiscussion(discussionId, request)
        }
    }

    suspend fun getTaskDetails(taskId: String): Task {

        return withContext(Dispatchers.IO) { remote.getTaskDetails(taskId) }
    }

    suspend fun validateTask(solution: String): TaskValidationResult {
        // The whole solution is sent as one String, with no task id attached.
        return withContext(Dispatchers.IO) { remote.completeTaskValidation(solution) }
    }

    suspend fun addForumQuestion(title: String, content: String): ForumQuestion {
        return withContext(Dispatchers.IO) {
            val request = ForumQuestionRequest(title, content)
            remote.createForumQuestion(request)
        }
    }

    /**
     * getTask, getTaskDetails and getTaskInfo each call a different ApiService method, although
     * all three return Task.
     */
    suspend fun getTaskInfo(taskId: String): Task {
        return withContext(Dispatchers.IO) { remote.getTask(taskId) }
    }

    suspend fun addMemberToGroup(groupId: String): GroupMember {
        // The member added is the current user. getCachedUserId supplies the id, which is -1 when
        // no profile is cached or stored, and that -1 is then sent in the request.
        return withContext(Dispatchers.IO) { remote.addGroupMember(groupId, AddMemberRequest(getCachedUserId())) }
    }

    suspend fun getTasks(
        filter: String,
        profile: String,
        query: String,
        quest: String,
        level: String,
        status: String,
        offset: Int,
        limit: Int
    ): List<Task> = withContext(Dispatchers.IO) {
        // Delegates to questProfileParams, so paging, filter and profile are always sent, and the
        // other text filters only when non-empty.
        remote.getTasks(questProfileParams(filter, profile, query, quest, level, status, offset, limit))
    }

    suspend fun getLectureTasks(
        questId: String,
        level: Int,
        lecture: Int
    ): List<Task> = withContext(Dispatchers.IO) {
        // Builds its map inline, with fixed "ALL" values for type and allTasks; level and lecture
        // go as decimal strings under difficulty_level and lectureId.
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
        remote.getTaskTemplate(questId)
    }

    /**
     * getTaskSavedSolutionOrTemplate calls this same getTaskFiles endpoint, so the two return the
     * same data for the same id.
     */
    suspend fun getTaskFiles(questId: String) = withContext(Dispatchers.IO) {
        remote.getTaskFiles(questId)
    }

    /**
     * Both this method and getTaskSavedSolution call getQuestionFiles. This one selects by
     * question id, while the other selects by task id with running set to "false".
     */
    suspend fun getTaskSolution(questionId: String) = withContext(Dispatchers.IO) {
        remote.getQuestionFiles(mapOf("questionId" to questionId))
    }

    suspend fun getTaskSavedSolution(taskId: String) = withContext(Dispatchers.IO) {
        remote.getQuestionFiles(mapOf("taskId" to taskId, "running" to "false"))
    }

    suspend fun getTaskSavedSolutionOrTemplate(taskId: String) = withContext(Dispatchers.IO) {
        remote.getTaskFiles(taskId)
    }

    suspend fun getLecture(lectureId: String) = withContext(Dispatchers.IO) { remote.getLecture(lectureId) }

    suspend fun getLectureQuizzes(questId: Int, level: Int, lecture: Int) = withContext(Dispatchers.IO) {
        // Uses the same id key names as getLectureTasks but no type keys, with all three ids sent
        // as decimal strings.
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
    suspend fun addQuestion(title: String, question: String, taskId: String?, isPrivate: Boolean?) = withContext(Dispatchers.IO) {
        remote.createQuestion(QuestionRequest(title, question, taskId, attachSolution = isPrivate))
    }

    suspend fun addInPremium() = withContext(Dispatchers.IO) { remote.addInPremium() }

    /**
     * The four fields of the SocialNetworkEntity become one string map sent alongside the
     * username.
     */
    suspend fun suggestUsername(username: String, socialAttachment: SocialNetworkEntity) = withContext(Dispatchers.IO) { remote.suggestUsername(username, mapOf(
        "socialAttachmentToken" to socialAttachment.token,
        "socialNetwork" to socialAttachment.network,
        "slug" to socialAttachment.slug,
        "socialServiceToken" to socialAttachment.socialToken,
    )) }

    /**
     * This two-argument overload only checks the attachment through checkSocialAttachment; the
     * three-argument overload below performs it, using the extra service token.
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

    /**
     * Builds a SocialNetworkInfo from the name alone. detachSocialNetwork sends an existing
     * SocialNetworkInfo to the same endpoint.
     */
    suspend fun deleteAttachedSocialNetwork(socialNetwork: String) = withContext(Dispatchers.IO) {
        remote.deleteSocialNetwork(SocialNetworkInfo(socialNetwork))
    }

    suspend fun getAttachedSocialNetworks() = withContext(Dispatchers.IO) {
        // Calls the same endpoint as getSocialNetworks.
        remote.getSocialNetworks()
    }

    suspend fun addSchedule(schedule: Schedule) = withContext(Dispatchers.IO) {
        // Sends the same body shape as updateSchedule, but no id is involved, because a new record
        // is created.
        remote.createSchedule(ScheduleRequest(schedule.time, schedule.dayOfWeek))
    }

    suspend fun assignQuest() = withContext(Dispatchers.IO) {
        remote.authorizeQuest()
    }

    suspend fun getLectures(
        query: String?,
        quest: String?,
        level: String?,
        offset: Int,
        limit: Int
    ): List<Lecture> = withContext(Dispatchers.IO) {
        // A null query, quest or level becomes empty and is left out of the map, while offset and
        // limit are always sent.
        remote.getLectures(
            questLevelParamsFor(
                query = query.orEmpty(),
                quest = quest.orEmpty(),
                level = level.orEmpty(),
                offset = offset,
                limit = limit,
            )
        )
    }
    suspend fun getTips(
        taskKid: String,
        priority: Int
    ): List<Tip> = withContext(Dispatchers.IO) {
        remote.getTips(
            taskPriorityParamsFor(
                taskKid = taskKid,
                priority = priority,
            )
        )
    }

    suspend fun changePassword(
        changePassword: ChangePassword
    ): Boolean = withContext(Dispatchers.IO) {
        remote.changePassword(changePassword = changePassword)
    }
    suspend fun deleteAccount() = withContext(Dispatchers.IO) {
        remote.deleteAccount()
    }
    suspend fun changeEmail(
        changeEmail: ChangeEmail
    ): Profile = withContext(Dispatchers.IO) {
        remote.changeEmail(changeEmail = changeEmail)
    }
    suspend fun getLoginByEmail(loginInfo: AuthLoginInfo): String = withContext(Dispatchers.IO) {
        // Email login sends the client map as query options and the login info as the body. The
        // String result is returned without being saved to the store here.
        remote.loginWithEmail(
            clientParamsFor(),
            authLoginInfo = loginInfo,
        )
    }
    suspend fun getLoginBySecretKey(secretKey: String): String = withContext(Dispatchers.IO) {
        // The secret key goes in the first AuthLoginInfo slot with the other two left null, and no
        // client map is sent, unlike email login.
        remote.loginWithSecret(
            AuthLoginInfo(secretKey, null, null)
        )
    }
    suspend fun getLogout(): Boolean = withContext(Dispatchers.IO) {
        // Only calls the server; neither cachedProfile nor any stored value is cleared by this
        // method.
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
        // Reads the token saved by saveToken. The flag kept by setFCMTokenSent is left unchanged
        // here.
        remote.deleteFcmToken(identifierParamsFor(localStore.getFcmToken()))
    }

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
     * Reads only the local flag, which reflects whatever setFCMTokenSent last stored, not any
     * server state.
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

    /**
     * The answer comes from the preferences store, with no server check.
     */
    suspend fun isUserLogin() = withContext(Dispatchers.IO) { localStore.isUserLoggedIn() }

    suspend fun detachSocialNetwork(sn: SocialNetworkInfo) = withContext(Dispatchers.IO) {
        remote.deleteSocialNetwork(sn)
    }

    suspend fun getNotification(notificationId: Int) = withContext(Dispatchers.IO) {
        remote.getNotification(notificationId)
    }

    suspend fun markQuestionAsSolved(questionId: Int) = withContext(Dispatchers.IO) {
        // Sends a QuestionRequest with only status set, so the other fields take their defaults.
        // It hits the same update endpoint as updateQuestion.
        remote.updateQuestion(
            questionId,
            QuestionRequest(status = "SOLVED")
        )
    }

    suspend fun getAchievements() =
        withContext(Dispatchers.IO) { remote.getUserAchievements() }

    /**
     * Runs in the caller's coroutine context without withContext. The occurredAt value fills
     * deliveredTime, and the report goes to the delivered endpoint.
     */
    suspend fun sendFcmEvent(
        pushId: String,
        eventName: String,
        deviceId: Int,
        occurredAt: Long
    ) {
        val payload =
            FcmEventRequest(eventName, pushId, deviceId, deliveredTime = occurredAt)
        remote.reportFcmDelivered(payload)
    }

    suspend fun getAllGroups(): List<Group> =
        withContext(Dispatchers.IO) {
            // All-empty text arguments with an offset of -1 make typedQueryParamsFor return an
            // empty map, so the request carries no filter or paging keys.
            remote.getGroups(typedQueryParamsFor("", "", "", -1, -1))
        }

    suspend fun getNotifications(start: Int, size: Int): List<Notification> =
        withContext(Dispatchers.IO) {
            remote.getNotifications(offsetLimitParamsFor(start, size))
        }

    suspend fun openLecture(levelId: String, lessonId: Int, questionId: Int) =
        withContext(Dispatchers.IO) { remote.openQuestLesson(levelId, lessonId, questionId) }


    /**
     * Counterpart of sendFcmEvent for the opened report. processedTs fills openedTime instead of
     * deliveredTime, and it also runs without withContext.
     */
    suspend fun sendFcmEvent2(eventId: String, status: String, creationTs: Int, processedTs: Long) {
        val request = FcmEventRequest(status, eventId, creationTs, openedTime = processedTs)
        remote.reportFcmOpened(request)
    }


    /**
     * The access token is the only option sent, and a null token fails inside accessTokenParamsFor
     * before any request is made.
     */
    suspend fun getAuthBySocialNetwork(socialNetwork: String, accessToken: String?) =
            withContext(Dispatchers.IO) { remote.getSocialSignupInfo(socialNetwork, accessTokenParamsFor(accessToken)) }

    /**
     * This Int overload fetches a post by numeric id; the String overload further down fetches by
     * key through getPostByKey.
     */
    suspend fun getPost(id: Int) =
            withContext(Dispatchers.IO) { remote.getPost(id) }

    suspend fun purchaseProduct(productId: String, receipt: String) {
        // The verification result is discarded and the function returns Unit, so callers learn of
        // a failure only through a thrown exception.
        withContext(Dispatchers.IO) { remote.verifyAndroidPurchase(userPurchaseParamsFor(productId, receipt)) }
    }

    suspend fun getBestSubscription(): Subscription {
        return withContext(Dispatchers.IO) { remote.getBestSubscription() }
    }

    suspend fun getPost(slug: String) =
            withContext(Dispatchers.IO) { remote.getPostByKey(slug) }

    suspend fun purchaseProductHuawei(productId: String, purchaseData: String, signature: String) {
        // As with purchaseProduct, the verification result is dropped and only an exception
        // signals failure.
        withContext(Dispatchers.IO) { remote.verifyHuaweiPurchase(purchaseParamsFor(productId, purchaseData, signature)) }
    }

    suspend fun getPosts(
            type: String,
            search: String?,
            sort: String?,
            lang: String?,
            start: Int,
            limit: Int) = withContext(Dispatchers.IO) { remote.getPosts(
            filteredGroupParamsFor(type, search.orEmpty(), sort.orEmpty(), lang.orEmpty(), start, limit)) }


    suspend fun removeDiscussionLikes(id: Int) =
            withContext(Dispatchers.IO) { remote.likeDiscussion(id, LikeRequest()) }


    /**
     * The "COMMENT" type selects which bookmarks come back, and offset and limit page through them.
     */
    suspend fun getBookmarksComments(filter: String?, offset: Int, limit: Int) =
            withContext(Dispatchers.IO) { remote.getCommentBookmarks(typeQueryParamsFor("COMMENT", filter.orEmpty(), offset, limit)) }


    suspend fun removeGroupMember(id: String, accountId: Int) =
            withContext(Dispatchers.IO) { remote.deleteGroupMember(id, accountId) }


    suspend fun getBookmarksForumQuestions(filter: String?, offset: Int, limit: Int) =
            withContext(Dispatchers.IO) { remote.getForumQuestionBookmarks(typeQueryParamsFor("FORUM_QUESTION", filter.orEmpty(), offset, limit)) }

    /**
     * page is passed as the offset value without being multiplied by size, so page 1 with size 20
     * asks for offset 1. The other bookmark methods below use the same mapping with their own
     * type.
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
            // The fresh profile replaces the in-memory copy first and the stored copy second, then
            // is returned. If the remote call throws, both copies keep their old values.
            val profile = remote.getProfile()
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
            // query is sent even when empty, and limit is always present.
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
            // The step list asks for compile, execute and validate. toMutableList builds a new
            // list, so later changes to the caller's files list do not reach this request.
            val userSolution =
                TaskRunUserSolution(mutableListOf("COMPILE", "EXECUTE", "VALIDATE"), files.toMutableList(), code)
            remote.runTask(taskId, userSolution)
        }
    }

    suspend fun runTaskWithoutValidation(
        taskId: String,
        code: String,
        files: List<TaskFile>,
    ): TaskRunResult {
        return withContext(Dispatchers.IO) {
            val userSolution =
                TaskRunUserSolution(mutableListOf("COMPILE", "EXECUTE"), files.toMutableList(), code)
            // Sends the same request as runTask with the validation step left out.
            remote.runTask(taskId, userSolution)
        }
    }

    suspend fun sendConfirmEmailAgain(): String =
        withContext(Dispatchers.IO) { remote.sendEmailCode() }

    // Falls back to the stored profile when none is cached in memory
    fun getCachedProfile(): Profile? = cachedProfile ?: localStore.getProfile()

    suspend fun getQuests(): List<Quest> = withContext(Dispatchers.IO) {
        remote.getQuests()
    }

    suspend fun getQuestLevels(questId: String): List<QuestLevel> =
        withContext(Dispatchers.IO) { remote.getQuestLevels(questId) }

    suspend fun sendFCMToken(): Any =
        withContext(Dispatchers.IO) { remote.registerFcmToken(localStore.getFcmToken()) }

    suspend fun getChatDiscussion(groupId: Int): Discussion = withContext(Dispatchers.IO) {
        remote.getGroupChat(groupId)
    }

    suspend fun getQuestion(questionId: Int): Question = withContext(Dispatchers.IO) {
        remote.getQuestion(questionId)
    }

    suspend fun sendNewMessage(commentId: Int, text: String): Comment = withContext(Dispatchers.IO) {
        // A new top-level message carries null reply and user ids, unlike sendReplyMessage, which
        // fills both.
        remote.replyToDiscussionComment(commentId, CommentReplyRequest(null, null, text))
    }

    suspend fun getQuestions(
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
    ): List<Question> = withContext(Dispatchers.IO) {
        remote.getQuestions(
            questFilterParamsFor(filter, query, task, quest, level, type, status, order, offset, limit)
        )
    }

    suspend fun sendReplyMessage(commentId: Int, replyId: Int, userId: Int, text:String): Comment =
        withContext(Dispatchers.IO) {
            remote.replyToDiscussionComment(
                commentId,
                CommentReplyRequest(replyId, userId, text)
            )
        }

    suspend fun getComments(
        discussionId: Int,
        type: String,
        limit: Int,
        sort: String,
        filter: String
    ): List<Comment> = withContext(Dispatchers.IO) {
        remote.getDiscussionComments(
            discussionId,
            lastCommentParamsFor(type, limit, sort, filter)
        )
    }

    suspend fun sendUpdateMessage(discussionId:Int, commentId: Int, text: String): Comment =
        withContext(Dispatchers.IO) {
            // commentId is sent both in the path and in the body, and every edit fixes the
            // visibility to "PUBLIC".
            remote.editDiscussionComment(
                discussionId,
                commentId,
                CommentEditRequest(commentId, text, "PUBLIC")
            )
        }

    suspend fun getCommentsCount(discussionId: Int, firstLevelOnly: Boolean): Int =
        withContext(Dispatchers.IO) {
            remote.getDiscussionCommentCount(discussionId, firstLevelOnlyParamsFor(firstLevelOnly))
        }

    // Suspending calls that fetch, update and store quizzes, discussions, lectures and the user
    // profile, each run on a background dispatcher.
    suspend fun getRecommendedLectures(): List<Lecture> = withContext(Dispatchers.IO) {
        remote.getRecommendedLectures()
    }

    suspend fun getQuizzes(
        query: String,
        status: String,
        quest: String,
        level: String,
    ): List<Quiz> = withContext(Dispatchers.IO) {
        // statusFilterParamsFor always includes status, even when empty, and no paging keys are
        // added.
        remote.getQuizzes(
            options = statusFilterParamsFor(query, status, quest, level)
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
        // One answer id is wrapped in a single-element IntArray, so each call submits exactly one
        // choice.
        remote.completeQuizQuestion(
            quizId = quizId,
            questionId = questionId,
            answerRequest = AnswerRequest(answerIDs = intArrayOf(answerId))
        )
    }

    suspend fun setProfile(
        formFieldIndex: String,
        newValue: String,
    ): Profile = withContext(Dispatchers.IO) {
        // When getCachedProfile returns null, the edit is applied to a blank Profile instead.
        val newProfile = (getCachedProfile()?.copy() ?: Profile()).apply {
            // A field code that matches none of the four branches changes nothing, and the profile
            // is still sent to the server unchanged.
            when (formFieldIndex) {
                "FIELD_EDIT_COUNTRY" -> country = newValue
                "FIELD_EDIT_CITY" -> city = newValue
                "FIELD_EDIT_NAME" -> displayName = newValue
                "FIELD_STATUS" -> statusCode = newValue
            }
        }
        // The profile the server returns, not the locally edited one, is what gets stored and
        // cached; the store is written before the in-memory field.
        remote.updateProfile(newProfile).also {
            localStore.saveProfile(it)
            cachedProfile = it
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
     * Stores the token at once, with no dispatcher switch. sendFCMToken and deleteFCMToken read it
     * back later.
     */
    fun saveToken(token: String) {
        localStore.setFcmToken(token)
    }

    suspend fun setFCMTokenSent(sent: Boolean) {
        withContext(Dispatchers.IO) {
            localStore.setFcmTokenSent(sent)
        }
    }

    // Suspend wrappers that run the remote API calls on the IO dispatcher.
    /**
     * Получить обсуждения для определенного поста.
     * @param id Идентификатор поста
     * @return Данные [Discussion]
     */
    suspend fun getDiscussionByPostId(id: Int): Discussion {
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
            val params = emailParamsFor(email)
            remote.requestPasswordReset(params)
        }
    }
    /** Пометить обсуждение как прочитанное
     * @param id Идентификатор обсуждения
     */
   suspend fun setReadDiscussion(id: Int): Any{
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
            // The String is passed through as the request value, with no formatting or checking
            // here.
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
            // Reuses the request type of addForumQuestion, so an update sends the same two fields
            // as a create.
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
           // The read flag travels under "status" as a Boolean map value rather than a string.
           val params = statusParamsFor(read)
           remote.markNotificationRead(id, params)
       }
    }
}
