/*
 * Turns server error responses into text for the user. parseErrorCode reads a JSON error body into
 * ErrorResponse through Moshi and returns its code, and getErrorMessage maps such a code to a
 * localized string resource through a fixed table. The object holds no fields, so the two calls
 * share no state and need no order. An empty code, which parseErrorCode returns on failure, finds
 * no branch in getErrorMessage and comes back empty.
 */
package ru.lanrafen.android.core

import android.content.Context
import com.hitechrush.jaxarush.R
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import ru.lanrafen.android.domain.entity.error.ErrorResponse

object ErrorMessages {

/**
 * Resolves the code by exact, case-sensitive string equality and loads the matching resource from
 * the given Context, so the language follows that Context's configuration. Some codes share one
 * resource: SERVER_UPDATE and SERVER_UNAVAILABLE both give server_unavailable, and UNKNOWN and
 * UNKNOWN_ERROR both give server_error_unknown. For example, TASK_SOLVED yields the
 * task_solved_completely text, while a lower-case task_solved matches nothing and is returned as
 * it is.
 */
fun getErrorMessage(context: Context, errorCode: String): String {
    // All branch values are distinct literals, so branch order does not change any result. A new
    // server code needs its own branch above else, or the raw code reaches the user.
    return when(errorCode) {
        "QUEST_OPENED_YET" -> context.getString(R.string.quest_opened_yet)
        "INTERNSHIP_NOT_FOUND" -> context.getString(R.string.internship_not_found)
        "PAYMENT_UNKNOWN_CURRENCY" -> context.getString(R.string.payment_unknown_currency)
        "TASK_NO_JAVA_FILES_ERROR" -> context.getString(R.string.task_no_java_files_error)
        "TASK_SOLVED" -> context.getString(R.string.task_solved_completely)
        "TASK_TIMEOUT_ERROR" -> context.getString(R.string.task_timeout_error)
        "DIALOGUE_NOT_FOUND" -> context.getString(R.string.dialogue_not_found)
        "ANSWER_NOT_FOUND" -> context.getString(R.string.answer_not_found)
        "JOB_NOT_FOUND" -> context.getString(R.string.job_not_found)
        "INVALID_ARGUMENT" -> context.getString(R.string.invalid_argument)
        "SERVER_UPDATE" -> context.getString(R.string.server_unavailable)
        "TASK_UNKNOWN" -> context.getString(R.string.task_unknown)
        "DIALOGUE_MESSAGE_NOT_FOUND" -> context.getString(R.string.dialogue_message_not_found)
        "SUBSCRIPTION_NOT_FOUND" -> context.getString(R.string.subscription_not_fund)
        "NO_ANSWERS_FOR_QUIZ_QUESTION" -> context.getString(R.string.no_answer_for_quiz)
        "QUEST_LESSON_NOT_FOUND" -> context.getString(R.string.quest_lesson_not_found)
        "SCHEDULE_ADDED_ERROR" -> context.getString(R.string.schedule_add_error)
        "TASK_NOT_FOUND" -> context.getString(R.string.task_no_found)
        "USER_LEVEL_IS_TOO_LOW" -> context.getString(R.string.user_internship_too_law)
        "CANT_DELETE_INTERNSHIP_WITH_REQUESTS" -> context.getString(R.string.cant_delete_internship)
        "LOGIN_ENCRYPTION_ERROR" -> context.getString(R.string.login_encryption_error)
        "MESSAGE_DAILY_LIMIT_TO_FRIEND_USER_IS_EXCEEDED" -> context.getString(R.string.message_daily_limit_to_friend_is_exceeded)
        "MESSAGE_DAILY_LIMIT_TO_NON_FRIEND_USER_IS_EXCEEDED" -> context.getString(R.string.message_daily_limit_to_non_friend_is_exceeded)
        "QUEST_PREVIOUS_LESSON_UNREACHABLE" -> context.getString(R.string.quest_previous_lesson_unreachable)
        "TOO_MANY_REQUESTS" -> context.getString(R.string.too_many_requests)
        "LOGIN_INVALID_EMAIL_OR_PASSWORD" -> context.getString(R.string.login_invalid_email_or_password)
        "LEVEL_0_USERS_CANNOT_SEND_COMMENTS" -> context.getString(R.string.level_0_users_cant_send_comments)
        "LOGIN_EMAIL_USED_BY_ANOTHER_USER" -> context.getString(R.string.login_email_used)
        "MERCHANT_NOT_FOUND" -> context.getString(R.string.merchant_not_found)
        "SUBSCRIPTION_PREMIUM_REQUIRED" -> context.getString(R.string.subscription_premium_required)
        "USER_INTERNSHIP_NOT_FOUND" -> context.getString(R.string.user_internship_not_found)
        "NOTIFICATION_NOT_FOUND" -> context.getString(R.string.notification_not_found)
        "COMMENTS_DAILY_LIMIT_IS_EXCEEDED" -> context.getString(R.string.comment_daily_limit)
        "ANSWER_NOT_CORRELATE_WITH_QUIZ_QUESTION" -> context.getString(R.string.answer_not_correlate)
        "QUIZ_QUESTION_INDEX_TO_HIGH" -> context.getString(R.string.quiz_question_index_to_high)
        "TASK_VALIDATION_ERROR" -> context.getString(R.string.task_validation_error)
        "TASK_KEY_EXISTS_ALREADY" -> context.getString(R.string.task_key_exist_already)
        "LOGIN_UNKNOWN_VERIFICATION_CODE" -> context.getString(R.string.login_unknown_verification_code)
        "QUEST_NOT_FOUND" -> context.getString(R.string.quest_not_found)
        "MESSAGE_DAILY_LIMIT_IS_EXCEEDED" -> context.getString(R.string.message_daily_limit_is_exceeded)
        "USER_NOT_FOUND" -> context.getString(R.string.user_not_found)
        "SUBSCRIPTION_PREMIUM_PRO_REQUIRED" -> context.getString(R.string.subscription_premium_pro_required)
        "REQUEST_TIMED_OUT" -> context.getString(R.string.request_timeout)
        "TASK_LOAD_ERROR" -> context.getString(R.string.task_load_error)
        "PAYMENT_NOT_FOUND" -> context.getString(R.string.payment_not_found)
        "SUBSCRIPTION_INVALID_STATUS" -> context.getString(R.string.subscription_invalid_status)
        "SENDING_COMMENT_IS_FORBIDDEN" -> context.getString(R.string.sending_comment_is_forbidden)
        "LECTURE_NOT_FOUND" -> context.getString(R.string.lecture_not_found)
        "QUEST_LEVEL_NOT_FOUND" -> context.getString(R.string.quest_level_not_found)
        "SUBSCRIPTION_CONTINUE_UNSUPPORTED" -> context.getString(R.string.subscription_continue_unsupported)
        "LECTURE_KEY_EXISTS_ALREADY" -> context.getString(R.string.lecture_key_exist_already)
        "PAYMENT_WITHDRAW_ERROR" -> context.getString(R.string.payment_withdraw_error)
        "UNKNOWN" -> context.getString(R.string.server_error_unknown)
        "TASK_UNAVAILABLE" -> context.getString(R.string.task_unavailable)
        "QUIZ_QUESTION_NOT_FOUND" -> context.getString(R.string.quiz_question_not_found)
        "DIALOGUE_INTERLOCUTOR_NOT_FOUND" -> context.getString(R.string.dialogue_interlocutor_not_found)
        "QUEST_PREVIOUS_LEVEL_UNREACHABLE" -> context.getString(R.string.quest_previous_level_unreachable)
        "QUIZ_QUESTION_WITH_TYPE_SELECT_ONE_COULD_NOT_HAVE_TWO_CORRECT_ANSWERS" -> context.getString(R.string.quiz_question_with_type_select)
        "TASK_RUN_ERROR" -> context.getString(R.string.task_run_error)
        "USER_INTERNSHIP_NOT_CORRELATES_WITH_INTERNSHIP" -> context.getString(R.string.user_internship_not_correlate)
        "ACCESS_DENIED" -> context.getString(R.string.access_denied)
        "AUTHORIZATION_ERROR" -> context.getString(R.string.auth_error)
        "INVALID_OLD_PASSWORD" -> context.getString(R.string.invalid_old_password)
        "TASK_SAVE_ERROR" -> context.getString(R.string.task_save_error)
        "TASK_COMPILATION_ERROR" -> context.getString(R.string.task_compilation_error)
        "SUBSCRIPTION_RENEWAL_UNSUPPORTED" -> context.getString(R.string.subscription_renewal_unsupported)
        "SENDING_MESSAGE_IS_FORBIDDEN" -> context.getString(R.string.sending_message_is_forbidden)
        "ARTICLE_NOT_FOUND" -> context.getString(R.string.article_not_found)
        "QUEST_USERQUEST_UNAVAILABLE" -> context.getString(R.string.quest_userquest_unavailable)
        "USER_HAVE_NO_EMAIL" -> context.getString(R.string.user_have_no_email)
        "TASK_SAVE_NOT_FOUND" -> context.getString(R.string.task_save_not_found)
        "APP_NOT_FOUND" -> context.getString(R.string.app_not_found)
        "SERVER_UNAVAILABLE" -> context.getString(R.string.server_unavailable)
        "INVALID_ARGUMENT__OUT_OF_BORDERS" -> context.getString(R.string.invalid_argument_out_of_borders)
        "UNKNOWN_ERROR" -> context.getString(R.string.server_error_unknown)
        "TASK_SAVE_DATA_FORMAT_EXCEPTION" -> context.getString(R.string.task_save_data_format_exception)
        "MESSAGE_DAILY_RECIPIENT_LIMIT_IS_EXCEEDED" -> context.getString(R.string.message_daily_recipient_limit_is_exceeded)
        "NOT_ENOUGH_DARK_MATTER" -> context.getString(R.string.not_enough_dark_matter)
        "NO_ONE_INTERNSHIP_IN_QUALIFICATION" -> context.getString(R.string.no_one_internship)
        "QUIZ_QUESTION_NOT_CORRELATE_WITH_QUIZ" -> context.getString(R.string.quiz_question_not_correlate_with_quiz)
        "SUBSCRIPTION_PAUSE_UNSUPPORTED" -> context.getString(R.string.subscription_pause_not_supported)
        // Unmapped codes are shown as they are
        else -> errorCode
    }
}

/**
 * Returns the code property of the parsed ErrorResponse. It returns an empty string when the body
 * cannot be parsed, does not fit ErrorResponse, or parses to null. No exception leaves this
 * method, so callers must treat an empty result as "no code".
 */
fun parseErrorCode(errorString: String): String {
    try {
        // A new Moshi instance is built on every call and nothing is cached between calls.
        // KotlinJsonAdapterFactory lets Moshi build the Kotlin ErrorResponse by reflection,
        // including its constructor parameters and nullability.
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        // The adapter is typed to ErrorResponse, so the JSON field names it reads are those
        // declared on that class.
        val adapter = moshi.adapter(ErrorResponse::class.java)
        // fromJson throws on malformed JSON or on a value missing a required field, and those
        // throws land in the catch below. It returns null when the body is the JSON literal null.
        val response = adapter.fromJson(errorString)

        // The return inside let leaves parseErrorCode itself, not only the lambda. So a non-null
        // response ends the method here with its code.
        response?.let {
            return response.code
        }
    } catch (e: Exception) {
        // The catch covers every Exception, so parse and I/O failures are only printed to standard
        // error and then fall through to the empty result.
        e.printStackTrace()
    }
    // Reached only when fromJson gave null or an exception was caught.
    return ""

}
}
