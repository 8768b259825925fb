/*
 * Sends app analytics events to Firebase Analytics, each on a coroutine launched in the given
 * scope. Every public log method names an event and may pass a lambda that adds its own
 * parameters. The private logAnalyticsEvent builds a Bundle with the event time and, for a
 * logged-in user, profile values and the scenario id, then appends those parameters and logs the
 * event. A cached profile and its load time are shared by all these coroutines and reloaded when
 * older than two seconds. Once cancelLogging has cancelled the scope, later calls log nothing.
 */
package ru.lanrafen.android.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.extensions2.formatDateTime
import ru.lanrafen.android.extensions2.toMD5

/**
 * Takes a scope the caller owns; cancelLogging cancels that whole scope, so any other work
 * launched in it stops too.
 */
class FirebaseEventsLogger(
    private val firebaseAnalytics: FirebaseAnalytics,
    private val repository: Repository,
    private val scope: CoroutineScope
) {

    /**
     * Last loaded profile, read and written by every logging coroutine; it stays null until the
     * first event logged while the user is logged in.
     */
    private var profile: Profile? = null
    /**
     * Starts at construction time, but the first logged-in event still loads because profile is
     * null then; it is stamped just before getProfile is called.
     */
    private var lastUpdateTime = System.currentTimeMillis()

    /**
     * Returns the launched Job, which callers ignore, so the public methods return without waiting
     * for logging. The lambda runs last inside Bundle.apply, so any key it puts replaces a common
     * key of the same name.
     */
    private fun logAnalyticsEvent(eventName: String, buildBundle: (Bundle.() -> Unit) = {}) = scope.launch {
        try {
            val bundle = Bundle().apply {
                // Taken when the coroutine runs, not when the public method was called.
                val eventTime = System.currentTimeMillis().formatDateTime()
                putString("event_time", eventTime)

                // Checked on every event, so a login or logout between two events changes what the
                // next one carries.
                val isUserLogIn = repository.isUserLogin()
                if (isUserLogIn) {
                    // The cached profile is reloaded when missing or older than 2 seconds
                    val diffUpdateProfile = System.currentTimeMillis() - lastUpdateTime
                    // With lastUpdateTime at 10 000 ms, an event at 11 500 ms reuses the cache
                    // (difference 1 500) and one at 12 500 ms reloads it (difference 2 500, over 2
                    // 000).
                    if (profile == null || diffUpdateProfile > 2 * 1000) {
                        lastUpdateTime = System.currentTimeMillis()
                        profile = repository.getProfile()
                    }
                    // If getProfile returned null, the user id is left as it was and the three
                    // profile values are omitted, but scenario_id below is still added.
                    profile?.let {
                        // The user id is an MD5 hash of a fixed prefix joined with the profile id,
                        // so the raw id is not sent; setting it on each event keeps it current
                        // after a reload.
                        firebaseAnalytics.setUserId("com.lanrafen.user${it.id}".toMD5())
                        putInt("user_level", it.level)
                        putInt("user_sublevel", it.sublevel)
                        putInt("soft_currency", it.blackMatter)
                    }

                    putInt("scenario_id", repository.getScenarioId())
                } else {
                    // Clears the Firebase user id so events sent while logged out are not tied to
                    // a user.
                    firebaseAnalytics.setUserId(null)
                }
                buildBundle()
            }
            firebaseAnalytics.logEvent(eventName, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cancelLogging() {
        // Cancelling is one-way: every later log call launches a coroutine that is cancelled
        // before its body runs, so this instance logs nothing more.
        if (scope.isActive) scope.cancel()
    }

    fun logArticlesOpening(
        articleKey: String,
        articleTitle: String,
        commentsCount: Int,
        likesCount: Int
    ) {
        // Counts are sent exactly as passed, with no range checks.
        logAnalyticsEvent("articles_opening") {
            putString("article_key", articleKey)
            putString("article_title", articleTitle)
            putInt("comments_count", commentsCount)
            putInt("likes_count", likesCount)
        }

    }

    fun logArticleSelectionOpening() {
        logAnalyticsEvent("article_selection_opening")
    }

    fun logAchievedSecondLevel() {
        logAnalyticsEvent("achieved_second_level")
    }

    /**
     * Only the post key is sent; the rest of the post is ignored.
     */
    fun logArticlesComments(post: Post) {
        logAnalyticsEvent("articles_comments") {
            putString("article_key", post.key)
        }
    }

    fun logAppOpen() {
        // Two events under two names, each on its own coroutine with its own bundle and login
        // check; nothing here orders them.
        logAnalyticsEvent("app_open")
        logAnalyticsEvent("app_opened")
    }

    fun logEarnVirtualCurrency(value: Int) {
        logAnalyticsEvent("earn_virtual_currency") {
            putString("virtual_currency_name", "dark_matter")
            putInt("value", value)
        }
        // This follow-up event has no parameters of its own; it carries only the common ones, so
        // for a logged-in user it reports soft_currency from the cached profile, which may be up
        // to two seconds old.
        logAnalyticsEvent("soft_currency")
    }

    fun logGetSubscriptionSelected() {
        logAnalyticsEvent("get_subscription_selected")
    }

    fun logHelpQuestionBookmark(questionId: Int, contentTaskKey: String?) {
        // content_task_key is left out of the bundle when the key is null, rather than sent empty.
        logAnalyticsEvent("help_question_bookmark") {
            putInt("question_id", questionId)
            contentTaskKey?.let {
                putString("content_task_key", it)
            }
        }
    }

    fun logHelpOpeningQuestion(questionId: Int, contentTaskKey: String?) {
        logAnalyticsEvent("help_opening_question") {
            putInt("question_id", questionId)
            contentTaskKey?.let {
                putString("content_task_key", it)
            }
        }
    }

    fun logHelpComments(question: Question) {
        logAnalyticsEvent("help_comments") {
            putInt("question_id", question.id)
            // The key comes from the question's task info; when taskInfo is null the key is
            // omitted, as in the id-based help events.
            question.taskInfo?.let {
                putString("content_task_key", it.key)
            }
        }
    }

    fun logHelpNewQuestion(questionId: Int, contentTaskKey: String?) {
        logAnalyticsEvent("help_new_question") {
            putInt("question_id", questionId)
            contentTaskKey?.let {
                putString("content_task_key", it)
            }
        }
    }

    fun logLevelEnd(level: Int) {
        // level is the caller's value, while the user_level added for logged-in users comes from
        // the cached profile, so the two can differ.
        logAnalyticsEvent("level_end") {
            putInt("level", level)
        }
    }

    fun logLevelStart(level: Int) {
        logAnalyticsEvent("level_start") {
            putInt("level", level)
        }
    }

    fun logLevelUp(level: Int) {
        logAnalyticsEvent("level_up") {
            putInt("level", level)
        }
    }

    fun logLectureFirstOpening(contentLectureKey: String) {
        logAnalyticsEvent("lecture_first_opening") {
            putString("content_lecture_key", contentLectureKey)
        }
    }

    fun logLogin(logInMethod: String) {
        logAnalyticsEvent("login") {
            putString("method", logInMethod)
        }
    }

    fun logLectureComments(contentLectureKey: String) {
        logAnalyticsEvent("lecture_comments") {
            putString("content_lecture_key", contentLectureKey)
        }
    }

    fun logHelp() {
        logAnalyticsEvent("help")
    }

    fun logJoinGroup() {
        logAnalyticsEvent("join_group")
    }

    fun logLectureValuation(contentLectureKey: String, likeStatus: String) {
        logAnalyticsEvent("lecture_valuation") {
            putString("content_lecture_key", contentLectureKey)
            putString("like_status", likeStatus)
        }
    }

    fun logPaymentFailed() {
        logAnalyticsEvent("payment_failed")
    }

    fun logPaymentFailedTryAgainSelected() {
        logAnalyticsEvent("payment_failed_try_again_selected")
    }

    fun logProceedToPaymentSelected(value: String) {
        logAnalyticsEvent("proceed_to_payment_selected") {
            putString("subscription_type", value)
        }
    }

    fun logPurchase(value: Float, currency: String) {
        // Uses Firebase's predefined purchase event name; value is stored with putFloat, so it
        // reaches the bundle as a Float.
        logAnalyticsEvent(FirebaseAnalytics.Event.PURCHASE) {
            putFloat("value", value)
            putString("currency", currency)
        }
    }

    fun logPurchaseProcessSkipPayment() {
        logAnalyticsEvent("purchase_process_skip_payment")
    }

    fun logPurchaseProcessSubscriptionSelected(value: String) {
        logAnalyticsEvent("purchase_process_subscription_selected") {
            putString("subscription_type", value)
        }
    }

    fun logSelectContent(type: String, itemId: Int) {
        // Predefined event name with item_id stored as an Int rather than a String.
        logAnalyticsEvent(FirebaseAnalytics.Event.SELECT_CONTENT) {
            putString("content_type", type)
            putInt("item_id", itemId)
        }
    }

    fun logShare(itemId: Int, type: String, method: String) {
        // Same item_id and content_type keys as logSelectContent, plus the share method.
        logAnalyticsEvent(FirebaseAnalytics.Event.SHARE) {
            putInt("item_id", itemId)
            putString("content_type", type)
            putString("method", method)
        }
    }

    fun logSignUp(signUpMethod: String) {
        // Predefined sign-up event; the method string is passed through unchanged.
        logAnalyticsEvent(FirebaseAnalytics.Event.SIGN_UP) {
            putString("method", signUpMethod)
        }
    }

    fun logSpendVirtualCurrency(value: Int) {
        logAnalyticsEvent("spend_virtual_currency") {
            putString("virtual_currency_name", "dark_matter")
            putInt("value", value)
        }

        // Mirrors logEarnVirtualCurrency, including the follow-up soft_currency event that carries
        // only the common parameters.
        logAnalyticsEvent("soft_currency")
    }

    fun logSuccessfulPaymentProceedToCourse() {
        logAnalyticsEvent("successful_payment_proceed_to_course")
    }

    fun logTaskBookmark(contentTaskKey: String) {
        logAnalyticsEvent("task_bookmark") {
            putString("content_task_key", contentTaskKey)
        }
    }

    fun logTaskHelp(contentTaskKey: String) {
        logAnalyticsEvent("task_help") {
            putString("content_task_key", contentTaskKey)
        }
    }

    fun logTaskProgress(contentTaskKey: String, progress: Int) {
        logAnalyticsEvent("task_progress") {
            putString("content_task_key", contentTaskKey)
            // progress is passed through unchecked; any Int is accepted.
            putInt("progress", progress)
        }
    }

    fun logTaskSolved(contentTaskKey: String, countAttempts: Int) {
        logAnalyticsEvent("task_solved") {
            putString("content_task_key", contentTaskKey)
            // count_attempts uses the same key as logTaskTry, so both events can be compared on
            // it.
            putInt("count_attempts", countAttempts)
        }
    }

    fun logTaskTry(contentTaskKey: String, countAttempts: Int) {
        logAnalyticsEvent("task_try") {
            putString("content_task_key", contentTaskKey)
            putInt("count_attempts", countAttempts)
        }
    }

    fun logTutorialBegin() {
        // Predefined Firebase event names that carry only the common parameters.
        logAnalyticsEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN)
    }

    fun logTutorialComplete() {
        logAnalyticsEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE)
    }

    fun logViewItem(itemId: Int, title: String, category: String) {
        // The title and category go under Firebase's item_name and item_category keys.
        logAnalyticsEvent(FirebaseAnalytics.Event.VIEW_ITEM) {
            putInt("item_id", itemId)
            putString("item_name", title)
            putString("item_category", category)
        }
    }

    fun logViewItemList(category: String) {
        logAnalyticsEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST) {
            putString("item_category", category)
        }
    }

    fun logWelcomePageExperienceSelected(value: String) {
        // Each welcome page choice is sent as one string under its own key; nothing checks the
        // value.
        logAnalyticsEvent("welcome_page_experience_selected") {
            putString("experience_type", value)
        }
    }

    fun logWelcomePageGetMyCourseSelected() {
        logAnalyticsEvent("welcome_page_get_my_course_selected")
    }

    fun logWelcomePageGetStarted() {
        logAnalyticsEvent("welcome_page_get_started")
    }

    fun logWelcomePageGetStartedLogin() {
        logAnalyticsEvent("welcome_page_get_started_login")
    }

    fun logWelcomePageLanguageSelected(language: String) {
        logAnalyticsEvent("welcome_page_language_selected") {
            putString("content_language", language)
        }
    }

    fun logWelcomePageGoalSelected(value: String) {
        logAnalyticsEvent("welcome_page_goal_selected") {
            putString("goal_type", value)
        }
    }

    fun logWelcomePageMotivationSelected(value: String) {
        logAnalyticsEvent("welcome_page_motivation_selected") {
            putString("motivation_type", value)
        }
    }

    fun logWelcomePageStyleSelected(value: String) {
        logAnalyticsEvent("welcome_page_style_selected") {
            putString("style_type", value)
        }
    }

    fun logWelcomePageThemeSelected(value: String) {
        logAnalyticsEvent("welcome_page_theme_selected") {
            putString("theme_type", value)
        }
    }

    fun logWelcomePageNextQuestionSelected(questionNumber: Int) {
        // The only welcome page event with an Int parameter.
        logAnalyticsEvent("welcome_page_next_question_selected") {
            putInt("question_number", questionNumber)
        }
    }

    fun logWelcomePageSignInSelected() {
        logAnalyticsEvent("welcome_page_sign_in_selected")
    }

    fun logWelcomePageStartSurvey() {
        logAnalyticsEvent("welcome_page_start_survey")
    }

    fun logWelcomePageStartTestSelected() {
        logAnalyticsEvent("welcome_page_start_test_selected")
    }
}
