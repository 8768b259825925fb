/*
 * Wraps a Facebook AppEventsLogger with one method per product event. Most methods go through
 * logEvent, which builds a Bundle from a lambda that puts zero or one parameter. Purchases go
 * through the SDK's own purchase call instead. Standard names from AppEventsConstants are used
 * where the SDK has them (registration, achieved level); custom strings are used elsewhere.
 */
package ru.lanrafen.android.analytics

import android.os.Bundle
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import java.math.BigDecimal
import java.util.Currency

/**
 * Sends the onboarding, purchase and level events to Facebook App Events, under the same event and
 * parameter names as FirebaseEventsLogger.
 */
class AnalyticsLogger(private val appEventsLogger: AppEventsLogger) {

    /**
     * The default empty block sends an event with an empty Bundle, as the parameterless events do.
     */
    private fun logEvent(eventName: String, buildBundle: Bundle.() -> Unit = {}) {
        appEventsLogger.logEvent(eventName, Bundle().apply(buildBundle))
    }

    /**
     * "login" is a custom event name, not one of the SDK's standard constants.
     */
    fun logLoginMethod(method: String) = logEvent("login") { putString("method", method) }

    fun logRegistrationMethod(method: String) =
        logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION) {
            putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, method)
        }

    fun logProceedToPaymentSelected(value: String) =
        logEvent("proceed_to_payment_selected") { putString("subscription_type", value) }

    /**
     * The Float is widened to Double before BigDecimal, so 4.99f is logged as about 4.989999771.
     * Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217.
     */
    fun logPurchase(value: Float, currency: String) =
        appEventsLogger.logPurchase(BigDecimal(value.toDouble()), Currency.getInstance(currency))

    fun logSkipPayment() = logEvent("purchase_process_skip_payment")

    fun logSubscriptionType(value: String) =
        logEvent("purchase_process_subscription_selected") { putString("subscription_type", value) }

    fun logProceedToCourse() = logEvent("successful_payment_proceed_to_course")

    fun logPaymentFailed() = logEvent("payment_failed")

    fun logPaymentFailedTryAgain() = logEvent("payment_failed_try_again_selected")

    fun logGetSubscriptionSelected() = logEvent("get_subscription_selected")

    fun logExperienceType(value: String) =
        logEvent("welcome_page_experience_selected") { putString("experience_type", value) }

    fun logGetMyCourseSelected() = logEvent("welcome_page_get_my_course_selected")

    fun logGetStarted() = logEvent("welcome_page_get_started")

    fun logGetStartedLogin() = logEvent("welcome_page_get_started_login")

    fun logGoalSelected(value: String) = logEvent("welcome_page_goal_selected") { putString("goal_type", value) }

    fun logMotivationSelected(value: String) =
        logEvent("welcome_page_motivation_selected") { putString("motivation_type", value) }

    /**
     * The only event whose parameter is an Int rather than a String.
     */
    fun logNextQuestionSelected(questionNumber: Int) =
        logEvent("welcome_page_next_question_selected") { putInt("question_number", questionNumber) }

    fun logStartSurvey() = logEvent("welcome_page_start_survey")

    fun logStartTestSelected() = logEvent("welcome_page_start_test_selected")

    fun logStyleSelected(value: String) = logEvent("welcome_page_style_selected") { putString("style_type", value) }

    fun logThemeSelected(value: String) = logEvent("welcome_page_theme_selected") { putString("theme_type", value) }

    fun logSignInSelected() = logEvent("welcome_page_sign_in_selected")

    fun logWelcomeLanguageSelected(language: String) =
        logEvent("welcome_page_language_selected") { putString("content_language", language) }

    fun logFirstOpen() = logEvent("first_open")

    fun logSecondLevelAchieved() = logEvent("achieved_second_level")

    fun logLevelAchieved(level: Int) =
        logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL) { putInt(AppEventsConstants.EVENT_PARAM_LEVEL, level) }
}
