package ru.lanrafen.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.domain.entity.comments.Comment
import ru.lanrafen.android.domain.entity.comments.CommentEditRequest
import ru.lanrafen.android.domain.entity.comments.CommentReplyRequest
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.quests.Quest
import ru.lanrafen.android.domain.entity.quests.QuestLevel
import ru.lanrafen.android.achievements.PreferencesManager

/**
 * Every remote call runs on Dispatchers.IO, so these suspend functions can be called from the main
 * thread.
 */
class Repository(
    private val remote: ApiService,
    private val localStore: PreferencesManager
) {
    private var cachedProfile: Profile? = null

    suspend fun sendConfirmEmailAgain(): String =
        withContext(Dispatchers.IO) { remote.sendEmailCode() }

    // Falls back to the stored profile when none is cached in memory
    fun getProfile(): Profile = cachedProfile ?: localStore.getProfile()

    suspend fun getQuests(): List<Quest> = withContext(Dispatchers.IO) {
        remote.getQuests()
    }

    suspend fun getQuestLevels(questId: String): List<QuestLevel> =
        withContext(Dispatchers.IO) { remote.getQuestLevels(questId) }

    /**
     * The token is read from local preferences inside the IO context, so that read also stays off
     * the caller's thread.
     */
    suspend fun sendFCMToken(): Any =
        withContext(Dispatchers.IO) { remote.registerFcmToken(localStore.getFcmToken()) }

    suspend fun getChatDiscussion(groupId: Int): Discussion = withContext(Dispatchers.IO) {
        remote.getGroupChat(groupId)
    }

    suspend fun getQuestion(questionId: Int): Question = withContext(Dispatchers.IO) {
        remote.getQuestion(questionId)
    }

    /**
     * A top-level message: unlike sendReplyMessage, the reply id and user id are left null.
     */
    suspend fun sendNewMessage(commentId: Int, text: String): Comment = withContext(Dispatchers.IO) {
        remote.replyToDiscussionComment(commentId, CommentReplyRequest(null, null, text))
    }

    /**
     * The filters and the offset/limit page are packed into one parameter set for a single
     * request.
     */
    suspend fun getQuestions(
        type: String,
        status: String,
        search: String,
        sortBy: String,
        order: String,
        category: String,
        level: String,
        title: String,
        offset: Int,
        limit: Int
    ): List<Question> = withContext(Dispatchers.IO) {
        remote.getQuestions(
            questFilterParamsFor(type, status, search, sortBy, order, category, level, title, offset, limit)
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

    /**
     * The comment id goes both in the path and in the request body, and every edit is sent with
     * the visibility "PUBLIC".
     */
    suspend fun sendUpdateMessage(discussionId:Int, commentId: Int, text: String): Comment =
        withContext(Dispatchers.IO) {
            remote.editDiscussionComment(
                discussionId,
                commentId,
                CommentEditRequest(commentId, text, "PUBLIC")
            )
        }

    /**
     * The flag is turned into request parameters; no counting or filtering happens here.
     */
    suspend fun getCommentsCount(discussionId: Int, firstLevelOnly: Boolean): Int =
        withContext(Dispatchers.IO) {
            remote.getDiscussionCommentCount(discussionId, firstLevelOnlyParamsFor(firstLevelOnly))
        }
}
