/*
 * Declares the app's HTTP contract with the backend as a Retrofit interface. Retrofit generates
 * the implementation, and each suspend method becomes one request built from its annotations: the
 * path, query map, body or multipart parts. The configured converter then decodes the response
 * body into the declared return type. The methods share no state, and each call stands alone
 * inside the caller's coroutine. For return types other than Unit or Response, a non-2xx reply is
 * thrown as an HttpException and a network failure as an IOException, so callers must handle both.
 */
package ru.lanrafen.android.data.remote

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.QueryMap
import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.auth.AppGeneralInfo
import ru.lanrafen.android.domain.entity.auth.AuthLoginInfo
import ru.lanrafen.android.domain.entity.auth.RegistrationRequest
import ru.lanrafen.android.domain.entity.bookmark.Bookmark
import ru.lanrafen.android.domain.entity.bookmark.BookmarkCommentResponse
import ru.lanrafen.android.domain.entity.bookmark.BookmarkForumQuestion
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
import ru.lanrafen.android.domain.entity.tasks.TaskRunResult
import ru.lanrafen.android.domain.entity.tasks.TaskRunUserSolution
import ru.lanrafen.android.domain.entity.tasks.TaskSolution
import ru.lanrafen.android.domain.entity.tasks.TaskTemplate
import ru.lanrafen.android.domain.entity.tasks.TaskTitle
import ru.lanrafen.android.domain.entity.tasks.validation.TaskValidationResult
import ru.lanrafen.android.domain.entity.tip.Tip

interface ApiService {
    /**
     * Each entry of the options map becomes one query parameter; for example, mapOf("a" to "b")
     * appends ?a=b. The String result is whatever the converter produces from the response body.
     */
    @POST("/api/1.0/rest/auth/signup/anonymous")
    suspend fun signUpAnonymously(@QueryMap options: Map<String, String>): String

    @POST("api/1.0/rest/auth/signup/email")
    suspend fun signUpWithEmail(
        @QueryMap options: Map<String, String>,
        @Body registration: RegistrationRequest
    ): String

    @POST("api/1.0/rest/auth/login/email")
    suspend fun loginWithEmail(
        @QueryMap options: Map<String, String>,
        @Body authLoginInfo: AuthLoginInfo
    ): String

    /**
     * Sends the same AuthLoginInfo body as loginWithEmail but adds no query parameters.
     */
    @POST("api/1.0/rest/auth/login/secret")
    suspend fun loginWithSecret(@Body authLoginInfo: AuthLoginInfo): String

    @GET("/api/1.0/rest/notifications")
    suspend fun getNotifications(@QueryMap options: Map<String, String>): List<Notification>

    /**
     * The id is joined to "notification" in the same segment, matching markNotificationRead below,
     * so both calls must use the same Int id.
     */
    @GET("/api/1.0/rest/notifications/notification{id}")
    suspend fun getNotification(@Path("id") id: Int): Notification

    @GET("api/1.0/rest/me")
    suspend fun getProfile(): Profile

    @GET("/api/1.0/rest/subscriptions/best")
    suspend fun getBestSubscription(): Subscription

    /**
     * The Boolean comes from decoding the response body itself, not from the HTTP status.
     */
    @GET("/api/1.0/rest/subscriptions/sale/active")
    suspend fun isSaleActive(): Boolean

    /**
     * The result is typed as Any, so there is no typed result to inspect. Success is signalled
     * only by the call returning without throwing.
     */
    @POST("/api/1.0/rest/subscriptions/premium")
    suspend fun addInPremium(): Any

    @GET("/api/1.0/rest/notifications/unread/count")
    suspend fun getUnreadNotificationCount(): Int

    /**
     * Boolean values in the map are turned into query text with toString, so true is sent as
     * "true".
     */
    @POST("/api/1.0/rest/notifications/notification{id}/read")
    suspend fun markNotificationRead(
        @Path("id") id: Int,
        @QueryMap options: Map<String, Boolean>
    ): Notification

    @GET("/api/1.0/rest/general/info")
    suspend fun getGeneralInfo(): AppGeneralInfo

    // --- Auth ---
    @POST("api/1.0/rest/auth/password/forgot")
    suspend fun requestPasswordReset(@QueryMap options: Map<String, String>): Boolean

    // --- Profile ---
    @POST("api/1.0/rest/me")
    suspend fun updateProfile(@Body profile: Profile): Profile

    /**
     * The whole body is one String handed to the converter, which decides the content type and any
     * quoting or escaping.
     */
    @POST("/api/1.0/rest/me/avatar")
    suspend fun uploadAvatarBase64(@Body base64Content: String): Any

    @Multipart
    @POST("/api/1.0/rest/me/pictures-private/avatar-source")
    suspend fun uploadPrivateAvatarSource(@Part file: MultipartBody.Part): Any

    /**
     * Sends a DELETE with no body and no parameters, so the account being removed is known to the
     * server only from the request's own credentials.
     */
    @DELETE("/api/1.0/rest/auth/delete_my_account")
    suspend fun deleteAccount(): Any

    @POST("api/1.0/rest/me/email")
    suspend fun changeEmail(@Body changeEmail: ChangeEmail): Profile

    @POST("api/1.0/rest/me/password")
    suspend fun changePassword(@Body changePassword: ChangePassword): Boolean

    @GET("/api/1.0/rest/me/socials")
    suspend fun getSocialNetworks(): List<SocialNetworkInfo>

    @HTTP(method = "DELETE", path = "/api/1.0/rest/me/socials", hasBody = true)
    suspend fun deleteSocialNetwork(@Body socialNetworkInfo: SocialNetworkInfo): Boolean

    @POST("api/1.0/rest/settings/personal_information")
    suspend fun updatePersonalInfo(@Body body: PersonalInfo): PersonalInfo

    @GET("/api/1.0/rest/settings/study/format")
    suspend fun getStudyInfo(): StudyInfo

    // --- Auth ---
    @GET("/api/1.0/rest/auth/signup/socialm/{providerId}")
    suspend fun getSocialSignupInfo(
        @Path("providerId") providerId: String,
        @QueryMap accessInfo: Map<String, String>
    ): String

    /**
     * Uses the same URL and arguments as attachSocialNetwork below; only the method differs, with
     * GET here returning a check and POST performing the attachment.
     */
    @GET("/api/1.0/rest/me/socials/attachm/{providerId}")
    suspend fun checkSocialAttachment(
        @Path("providerId") providerId: String,
        @QueryMap accessInfo: Map<String, String>
    ): Boolean

    @POST("/api/1.0/rest/me/socials/attachm/{providerId}")
    suspend fun attachSocialNetwork(
        @Path("providerId") providerId: String,
        @QueryMap accessInfo: Map<String, String>
    ): Boolean

    /**
     * The username is a full path segment that Retrofit URL-encodes, so a space is sent as %20.
     */
    @GET("/api/1.0/rest/auth/signup/username/{username}")
    suspend fun suggestUsername(
        @Path("username") username: String,
        @QueryMap socialAttachment: Map<String, String>
    ): String

    @POST("api/1.0/rest/auth/update")
    suspend fun updateAuthProfile(@Body body: UpdateProfileRequest): String

    @POST("/api/1.0/rest/me/email/code")
    suspend fun sendEmailCode(): String

    // --- Subscriptions ---
    @POST("/api/1.0/rest/subscriptions/gateway/android/purchase")
    suspend fun verifyAndroidPurchase(@QueryMap options: Map<String, String>): Unit

    /**
     * Like verifyAndroidPurchase, this declares a Unit return, so Retrofit discards the response
     * body. The purchase counts as accepted exactly when the call returns without throwing.
     */
    @POST("/api/1.0/rest/subscriptions/gateway/huawei/purchase")
    suspend fun verifyHuaweiPurchase(@QueryMap options: Map<String, String>): Unit

    @GET("/api/1.0/rest/tips")
    suspend fun getTips(@QueryMap options: Map<String, String>): List<Tip>

    // --- Questions & quiz ---
    @POST("/api/1.0/rest/quizzes/quiz{quizId}/questions/{questionId}/complete")
    suspend fun completeQuizQuestion(
        @Path("quizId") quizId: Int,
        @Path("questionId") questionId: Int,
        @Body answerRequest: AnswerRequest
    ): List<QuizQuestionResult>

    /**
     * The quiz is addressed here by an Int id, while getQuiz and startQuiz address it with a
     * String key in the same quiz{...} form. In completeQuizQuestion the question id is a separate
     * segment, not joined to any literal.
     */
    @GET("/api/1.0/rest/quizzes/quiz{id}/questions")
    suspend fun getQuizQuestions(@Path("id") id: Int): List<QuizQuestion>

    @GET("/api/1.0/rest/quizzes")
    suspend fun getQuizzes(@QueryMap options: Map<String, String>): List<Quiz>

    // --- Tasks ---
    @GET("api/1.0/rest/tasks/task{key}")
    suspend fun getTask(@Path("key") key: String): Task

    /**
     * Returns the same Task type as getTask from a /details sub-path, so both decode with one
     * model.
     */
    @GET("api/1.0/rest/tasks/task{key}/details")
    suspend fun getTaskDetails(@Path("key") key: String): Task

    @GET("/api/1.0/rest/quizzes/quiz{quizKey}")
    suspend fun getQuiz(@Path("quizKey") quizKey: String): Quiz

    /**
     * Starting the quiz is a POST with no body; the response is decoded as the same Quiz type that
     * getQuiz returns.
     */
    @POST("/api/1.0/rest/quizzes/quiz{quizKey}/start")
    suspend fun startQuiz(
        @Path("quizKey") quizKey: String,
    ): Quiz

    @GET("api/1.0/rest/lectures")
    suspend fun getLectures(@QueryMap options: Map<String, String>): List<Lecture>

    @GET("api/1.0/rest/lectures/lecture{key}")
    suspend fun getLecture(@Path("key") key: String): Lecture

    @GET("api/1.0/rest/recommendations/lectures")
    suspend fun getRecommendedLectures(): List<Lecture>

    /**
     * The previous and next lecture are both looked up from the current lecture's key; the server
     * resolves the neighbour, and the result decodes as a Lecture.
     */
    @GET("api/1.0/rest/lectures/lecture{key}/previous")
    suspend fun getPreviousLecture(@Path("key") key: String): Lecture

    @GET("api/1.0/rest/lectures/lecture{key}/next")
    suspend fun getNextLecture(@Path("key") key: String): Lecture
    // --- Tasks ---
    @GET("api/1.0/rest/tasks")
    suspend fun getTasks(@QueryMap options: Map<String, String>): List<Task>

    /**
     * getTaskTemplate, getTaskFiles and getTaskSolution all decode into TaskTemplate, so their
     * response bodies must share that model's shape.
     */
    @GET("api/1.0/rest/tasks/task{key}/template")
    suspend fun getTaskTemplate(@Path("key") key: String): TaskTemplate

    @GET("api/1.0/rest/tasks/task{key}/files")
    suspend fun getTaskFiles(@Path("key") key: String): TaskTemplate

    /**
     * Uses the same task{key} template as getTask but in absolute form. The two reach the same URL
     * only when the base URL has no path below the host.
     */
    @GET("/api/1.0/rest/tasks/task{key}")
    suspend fun fetchTask(@Path("key") key: String): Task

    /**
     * Posts the user's solution as the body and decodes the server's run outcome into
     * TaskRunResult.
     */
    @POST("/api/1.0/rest/tasks/task{key}/run")
    suspend fun runTask(
        @Path("key") key: String,
        @Body request: TaskRunUserSolution
    ): TaskRunResult

    /**
     * Path values are bound by annotation name, not by Kotlin parameter name. For example,
     * questKey fills {key}, so key "k", level 2 and lesson 3 give
     * quests/questk/levels/2/lessons/3/opened.
     */
    @POST("/api/1.0/rest/quests/quest{key}/levels/{level}/lessons/{lesson}/opened")
    suspend fun openQuestLesson(
        @Path("key") questKey: String,
        @Path("level") questLevel: Int,
        @Path("lesson") questLesson: Int
    ): Quest

    /**
     * A POST with no body; only the task key in the path identifies what is being validated.
     */
    @POST("api/1.0/rest/tasks/task{key}/validations/complete")
    suspend fun completeTaskValidation(@Path("key") key: String): TaskValidationResult

    /**
     * Declared as a GET even though it resets the task; the server's Boolean reply reports the
     * outcome.
     */
    @GET("api/1.0/rest/tasks/task{key}/reset")
    suspend fun resetTask(@Path("key") key: String): Boolean

    @GET("/api/1.0/rest/tasks/task{key}/solution")
    suspend fun getTaskSolution(@Path("key") key: String): TaskTemplate

    @GET("/api/1.0/rest/tasks/titles")
    suspend fun getTaskTitles(@QueryMap options: Map<String, String>): List<TaskTitle>

    /**
     * The query options select the question, and the reply decodes into TaskSolution, not
     * TaskTemplate.
     */
    @GET("/api/1.0/rest/questions/files")
    suspend fun getQuestionFiles(@QueryMap options: Map<String, String>): TaskSolution

    // --- Schedules ---
    @GET("/api/1.0/rest/schedules")
    suspend fun getSchedules(): List<Schedule>

    @POST("/api/1.0/rest/schedules")
    suspend fun createSchedule(@Body scheduleRequest: ScheduleRequest): Schedule

    /**
     * Creation posts a ScheduleRequest to the collection, while an update posts the same request
     * type to /{id}. Both decode the reply as a Schedule.
     */
    @POST("/api/1.0/rest/schedules/{id}")
    suspend fun updateSchedule(
        @Path("id") id: Int,
        @Body scheduleRequest: ScheduleRequest
    ): Schedule

    /**
     * Uses the same /{id} URL as updateSchedule; only the HTTP method makes it a deletion.
     */
    @DELETE("/api/1.0/rest/schedules/{id}")
    suspend fun deleteSchedule(@Path("id") id: Int): Boolean

    // --- Bookmarks ---
    @GET("/api/1.0/rest/bookmarks/bookmark{eKEY}")
    suspend fun isBookmarked(@Path("eKEY") eKey: String): Boolean

    /**
     * The six bookmark list methods call the same URL. The converter decodes each reply into the
     * declared element type whatever the server actually returns, so the options must select
     * bookmarks of the matching kind.
     */
    @GET("/api/1.0/rest/bookmarks")
    suspend fun getLectureBookmarks(@QueryMap options: Map<String, String>): List<BookmarkLecture>

    @GET("/api/1.0/rest/bookmarks")
    suspend fun getTaskBookmarks(@QueryMap options: Map<String, String>): List<BookmarkTask>

    @GET("/api/1.0/rest/bookmarks")
    suspend fun getQuestionBookmarks(@QueryMap options: Map<String, String>): List<BookmarkQuestion>

    @GET("/api/1.0/rest/bookmarks")
    suspend fun getPostBookmarks(@QueryMap options: Map<String, String>): List<BookmarkPost>

    @GET("/api/1.0/rest/bookmarks")
    suspend fun getCommentBookmarks(@QueryMap options: Map<String, String>): List<BookmarkCommentResponse>

    @GET("/api/1.0/rest/bookmarks")
    suspend fun getForumQuestionBookmarks(@QueryMap options: Map<String, String>): List<BookmarkForumQuestion>

    /**
     * Bookmarks a discussion by its Int id and returns the created Bookmark.
     */
    @POST("/api/1.0/rest/bookmarks/discussion{id}")
    suspend fun addDiscussionBookmark(@Path("id") id: Int): Bookmark

    // --- Discussions ---
    @GET("/api/1.0/rest/discussions/lecture{id}")
    suspend fun getLectureDiscussion(@Path("id") id: Int): Discussion

    /**
     * Each parent type has its own discussions sub-path, and the id is joined to the type name;
     * for example, task id 12 gives discussions/task12.
     */
    @GET("/api/1.0/rest/discussions/task{id}")
    suspend fun getTaskDiscussion(@Path("id") id: Int): Discussion

    @GET("/api/1.0/rest/discussions/question{id}")
    suspend fun getQuestionDiscussion(@Path("id") id: Int): Discussion

    @GET("/api/1.0/rest/discussions/post{id}")
    suspend fun getPostDiscussion(@Path("id") id: Int): Discussion

    @GET("/api/1.0/rest/discussions/comment{id}")
    suspend fun getCommentDiscussion(@Path("id") id: Int): Discussion

    @GET("/api/1.0/rest/discussions/forum{id}")
    suspend fun getForumDiscussion(@Path("id") id: Int): Discussion

    @GET("/api/1.0/rest/discussions/quiz{id}")
    suspend fun getQuizDiscussion(@Path("id") id: Int): Discussion

    /**
     * The group chat is returned as a Discussion, so its id works with the discussion{id} comment,
     * like and read endpoints below.
     */
    @GET("/api/1.0/rest/groups/group{id}/chat")
    suspend fun getGroupChat(@Path("id") groupId: Int): Discussion

    @GET("/api/1.0/rest/discussions/discussion{id}/comments")
    suspend fun getDiscussionComments(
        @Path("id") id: Int,
        @QueryMap options: Map<String, String>
    ): List<Comment>

    /**
     * Same path and options as getDiscussionComments plus /count, so passing the same filters
     * gives a count that matches that list.
     */
    @GET("/api/1.0/rest/discussions/discussion{id}/comments/count")
    suspend fun getDiscussionCommentCount(
        @Path("id") id: Int,
        @QueryMap options: Map<String, String>
    ): Int

    /**
     * The LikeRequest body goes to the discussion's likes sub-path, and the reply decodes into
     * Likes.
     */
    @POST("/api/1.0/rest/discussions/discussion{id}/likes")
    suspend fun likeDiscussion(
        @Path("id") id: Int,
        @Body likeRequest: LikeRequest
    ): Likes

    @POST("/api/1.0/rest/discussions/discussion{id}/read")
    suspend fun markDiscussionRead(@Path("id") id: Int): Any

    /**
     * A reply is posted to the discussion's comments collection; the CommentReplyRequest body
     * carries what links it to the comment being answered.
     */
    @POST("/api/1.0/rest/discussions/discussion{id}/comments")
    suspend fun replyToDiscussionComment(
        @Path("id") discussionId: Int,
        @Body commentReplyRequest: CommentReplyRequest
    ): Comment

    @POST("/api/1.0/rest/discussions/discussion{discussionId}/comments/{commentId}/likes")
    suspend fun likeDiscussionComment(
        @Path("discussionId") discussionId: Int,
        @Path("commentId") commentId: Int,
        @Body likeRequest: LikeRequest
    ): Likes

    /**
     * Uses the same URL as editDiscussionComment; DELETE removes the comment, while POST with a
     * CommentEditRequest body edits it.
     */
    @DELETE("/api/1.0/rest/discussions/discussion{discussionId}/comments/{commentId}")
    suspend fun deleteDiscussionComment(
        @Path("discussionId") discussionId: Int,
        @Path("commentId") commentId: Int
    ): Boolean

    @POST("/api/1.0/rest/discussions/discussion{discussionId}/comments/{commentId}")
    suspend fun editDiscussionComment(
        @Path("discussionId") discussionId: Int,
        @Path("commentId") commentId: Int,
        @Body commentEditRequest: CommentEditRequest
    ): Comment

    /**
     * Query parameters from the map are sent along with the multipart file part, and the String
     * result is decoded from the reply body.
     */
    @Multipart
    @POST("/api/1.0/rest/images/add")
    suspend fun uploadImage(
        @QueryMap options: Map<String, String>,
        @Part file: MultipartBody.Part
    ): String

    @POST("/api/1.0/rest/me/contentLanguage")
    suspend fun updateContentLanguage(@Body languageManage: MeLanguageManage): Boolean

    /**
     * Sends the time zone as a bare String body and decodes the reply as a Schedule.
     */
    @POST("/api/1.0/rest/me/timezone")
    suspend fun updateTimeZone(@Body timeZone: String): Schedule

    // --- FCM ---
    @FormUrlEncoded
    @POST("/api/1.0/rest/fcm")
    suspend fun registerFcmToken(@Field("identifier") identifier: String): Any

    @DELETE("/api/1.0/rest/fcm")
    suspend fun deleteFcmToken(@QueryMap options: Map<String, String>): Any

    /**
     * The same FcmEventRequest type is posted here for delivery and to opened_time below for
     * opening.
     */
    @POST("/api/1.0/rest/fcm_events/delivered_time")
    suspend fun reportFcmDelivered(@Body fcmEventManageInfo: FcmEventRequest): Any

    @POST("/api/1.0/rest/fcm_events/opened_time")
    suspend fun reportFcmOpened(@Body fcmEventManageInfo: FcmEventRequest): Any

    // --- Auth ---
    @POST("logout")
    suspend fun logout(): Boolean

    // --- Quests ---
    @GET("api/1.0/rest/quests/quest{key}/levels")
    suspend fun getQuestLevels(@Path("key") key: String): List<QuestLevel>

    /**
     * The quest is identified by a String key joined to "quest", and the level by an Int in its
     * own segment.
     */
    @GET("/api/1.0/rest/quests/quest{key}/levels/{levelId}")
    suspend fun getQuestLevel(
        @Path("key") key: String,
        @Path("levelId") levelId: Int
    ): QuestLevel

    @GET("/api/1.0/rest/quests/quest{key}")
    suspend fun getQuest(@Path("key") key: String): Quest

    // --- Achievements ---
    @GET("api/1.0/rest/achievements/users/current")
    suspend fun getUserAchievements(): List<Achievement>

    /**
     * Marks one achievement read with a body-less POST; the Int id is joined to "achievement".
     */
    @POST("/api/1.0/rest/achievements/achievement{id}/read")
    suspend fun markAchievementRead(@Path("id") achievementId: Int): Any

    // --- Forum (Questions for forum section) ---
    @GET("/api/1.0/rest/forum")
    suspend fun getForumQuestions(@QueryMap options: Map<String, String>): List<ForumQuestion>

    /**
     * Unlike most endpoints here, the forum id is its own segment after forum/, with no literal
     * prefix.
     */
    @GET("/api/1.0/rest/forum/{id}")
    suspend fun getForumQuestion(@Path("id") id: Int): ForumQuestion

    @POST("api/1.0/rest/forum")
    suspend fun createForumQuestion(@Body forumQuestionRequest: ForumQuestionRequest): ForumQuestion

    /**
     * Creating and updating a question both send a ForumQuestionRequest. Creation posts to the
     * collection, and an update posts to forum/{id}.
     */
    @POST("api/1.0/rest/forum/{id}")
    suspend fun updateForumQuestion(
        @Path("id") id: Int,
        @Body forumQuestionRequest: ForumQuestionRequest
    ): ForumQuestion

    /**
     * The deletion reply is decoded as a ForumQuestion, not a Boolean.
     */
    @DELETE("/api/1.0/rest/forum/{id}")
    suspend fun deleteForumQuestion(@Path("id") id: Int): ForumQuestion

    // --- Posts ---
    @GET("api/1.0/rest/posts")
    suspend fun getPosts(@QueryMap options: Map<String, String>): List<Post>

    @GET("api/1.0/rest/posts/post{id}")
    suspend fun getPost(@Path("id") id: Int): Post

    /**
     * Shares the post{...} template with getPost. An Int id is rendered in decimal, so id 5 and
     * key "5" request the same URL.
     */
    @GET("api/1.0/rest/posts/post{key}")
    suspend fun getPostByKey(@Path("key") key: String): Post

    // --- Auth ---
    @POST("/api/1.0/rest/auth/quest")
    suspend fun authorizeQuest(): Any

    // --- Groups (Study Groups) ---
    @GET("api/1.0/rest/groups")
    suspend fun getGroups(@QueryMap options: Map<String, String>): List<Group>

    @GET("api/1.0/rest/groups/group{kid}")
    suspend fun getGroup(@Path("kid") kid: String): Group

    /**
     * The group key kid is joined to "group", and the new member comes from the AddMemberRequest
     * body.
     */
    @POST("api/1.0/rest/groups/group{kid}/members")
    suspend fun addGroupMember(
        @Path("kid") kid: String,
        @Body addMemberRequest: AddMemberRequest
    ): GroupMember

    /**
     * Both placeholders are joined to literals; for example, kid "g1" and member 4 give
     * groups/groupg1/members/member4.
     */
    @DELETE("api/1.0/rest/groups/group{kid}/members/member{id}")
    suspend fun deleteGroupMember(
        @Path("kid") kid: String,
        @Path("id") memberId: Int
    ): Any

    // --- Questions CRUD ---
    @GET("api/1.0/rest/questions")
    suspend fun getQuestions(@QueryMap options: Map<String, String>): List<Question>

    @GET("api/1.0/rest/questions/question{id}")
    suspend fun getQuestion(@Path("id") id: Int): Question

    @POST("api/1.0/rest/questions")
    suspend fun createQuestion(@Body questionRequest: QuestionRequest): Question

    /**
     * Creation posts a QuestionRequest to the collection, and an update posts the same type to
     * question{id}. Both replies decode as a Question.
     */
    @POST("api/1.0/rest/questions/question{id}")
    suspend fun updateQuestion(
        @Path("id") id: Int,
        @Body questionRequest: QuestionRequest
    ): Question

    /**
     * Uses the same question{id} URL as getQuestion and updateQuestion, differing only by method,
     * and the deletion reply decodes as a Question.
     */
    @DELETE("api/1.0/rest/questions/question{id}")
    suspend fun deleteQuestion(@Path("id") id: Int): Question

    // --- Quests List ---
    @GET("api/1.0/rest/quests")
    suspend fun getQuests(): List<Quest>
}
