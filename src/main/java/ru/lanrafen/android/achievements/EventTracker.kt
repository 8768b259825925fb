/*
 * Sends each tracking call on to the Firebase logger, to the second AnalyticsLogger, or to both,
 * with no logic beyond null checks on the two current-content fields. The event recorded depends
 * on the logger method each tracker method calls, not on the tracker method's name; logShareEvent,
 * for instance, records a payment failure in both loggers. Callers set currentPost or
 * currentQuestion before calling logPostView or logQuestionView, which log nothing while the field
 * is null.
 */
package ru.lanrafen.android.achievements

import ru.lanrafen.android.analytics.AnalyticsLogger
import ru.lanrafen.android.analytics.FirebaseEventsLogger
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.questions.Question

class EventTracker (
    private val firebaseEventsLogger: FirebaseEventsLogger,
    private val facebookEventsLogger: AnalyticsLogger
){

    /**
     * Read only by logPostView, which logs the comments event for this post.
     */
    var currentPost: Post? = null
    /**
     * Read only by logQuestionView.
     */
    var currentQuestion: Question? = null


    /**
     * Calls facebookEventsLogger before the Firebase logger, unlike most methods here.
     */
    fun logLogin(logInMethod: String){
        facebookEventsLogger.logLoginMethod(logInMethod)
        firebaseEventsLogger.logLogin(logInMethod)
    }
    /**
     * Records a proceed-to-payment selection with the value in both loggers.
     */
    fun logValueEvent(value: String){
        firebaseEventsLogger.logProceedToPaymentSelected(value)
        facebookEventsLogger.logProceedToPaymentSelected(value)
    }
    fun logPurchase(amount: Float, currency: String){
        firebaseEventsLogger.logPurchase(amount, currency)
        facebookEventsLogger.logPurchase(amount, currency)
    }
    fun logContentTypeEvent(type: String, id: Int){
        firebaseEventsLogger.logSelectContent(type, id)
    }
    fun logTypedMethodEvent(id: Int, type: String, method: String){
        firebaseEventsLogger.logShare(id, type, method)
    }
    fun logSignUp(signUpMethod: String){
        firebaseEventsLogger.logSignUp(signUpMethod)
        facebookEventsLogger.logRegistrationMethod(signUpMethod)
    }
    /**
     * Records that payment was skipped, in both loggers.
     */
    fun logOnboardingComplete(){
        firebaseEventsLogger.logPurchaseProcessSkipPayment()
        facebookEventsLogger.logSkipPayment()
    }
    fun logIntEvent(amount: Int){
        firebaseEventsLogger.logSpendVirtualCurrency(amount)
    }
    fun logAchievement(value: String){
        firebaseEventsLogger.logPurchaseProcessSubscriptionSelected(value)
        facebookEventsLogger.logSubscriptionType(value)
    }
    /**
     * Records proceeding to the course after a successful payment.
     */
    fun logSessionEnd(){
        firebaseEventsLogger.logSuccessfulPaymentProceedToCourse()
        facebookEventsLogger.logProceedToCourse()
    }
    /**
     * Sends a task bookmark event; logTaskComplete likewise sends a task help event.
     */
    fun logTaskStart(contentTaskKey: String){
        firebaseEventsLogger.logTaskBookmark(contentTaskKey)
    }
    fun logTaskComplete(contentTaskKey: String){
        firebaseEventsLogger.logTaskHelp(contentTaskKey)
    }
    fun logTaskProgress(contentTaskKey: String, progress: Int){
        firebaseEventsLogger.logTaskProgress(contentTaskKey, progress)
    }
    /**
     * attempt is passed as the task's try number.
     */
    fun logTaskScore(contentTaskKey: String, attempt: Int){
        firebaseEventsLogger.logTaskTry(contentTaskKey, attempt)
    }
    fun logCourseStart(){
        firebaseEventsLogger.logTutorialBegin()
    }
    fun logCourseComplete(){
        firebaseEventsLogger.logTutorialComplete()
    }
    fun logArticleView(id: Int, title: String, category: String){
        firebaseEventsLogger.logViewItem(id, title, category)
    }
    fun logViewItemList(category: String){
        firebaseEventsLogger.logViewItemList(category)
    }
    /**
     * Records the welcome-page experience choice. The methods down to logTrialStart likewise pair
     * each welcome-page Firebase event with its counterpart in the second logger.
     */
    fun logSearchTerm(value: String){
        firebaseEventsLogger.logWelcomePageExperienceSelected(value)
        facebookEventsLogger.logExperienceType(value)
    }
    fun logCheckoutStart(){
        firebaseEventsLogger.logWelcomePageGetMyCourseSelected()
        facebookEventsLogger.logGetMyCourseSelected()
    }
    fun logCheckoutComplete(){
        firebaseEventsLogger.logWelcomePageGetStarted()
        facebookEventsLogger.logGetStarted()
    }
    fun logWishlistAdd(){
        firebaseEventsLogger.logWelcomePageGetStartedLogin()
        facebookEventsLogger.logGetStartedLogin()
    }
    fun logSubscriptionStart(value: String){
        firebaseEventsLogger.logWelcomePageGoalSelected(value)
        facebookEventsLogger.logGoalSelected(value)
    }
    fun logSubscriptionRenew(  value: String){
        firebaseEventsLogger.logWelcomePageMotivationSelected(value)
        facebookEventsLogger.logMotivationSelected(value)
    }
    /**
     * questionNumber goes to the next-question event in both loggers.
     */
    fun logPointsEarned(questionNumber: Int){
        firebaseEventsLogger.logWelcomePageNextQuestionSelected(questionNumber)
        facebookEventsLogger.logNextQuestionSelected(questionNumber)
    }
    fun logTrialStart(){
        firebaseEventsLogger.logWelcomePageStartSurvey()
        facebookEventsLogger.logStartSurvey()

    }
    /**
     * Logs no event; it only calls cancelLogging on the Firebase logger.
     */
    fun logAppStart(){
        firebaseEventsLogger.cancelLogging()
    }

    fun logTrialEnd(){
        firebaseEventsLogger.logWelcomePageStartTestSelected()
        facebookEventsLogger.logStartTestSelected()
    }
    fun logLevelStart(value: String){
        firebaseEventsLogger.logWelcomePageStyleSelected(value)
        facebookEventsLogger.logStyleSelected(value)
    }
    fun logLevelComplete(value: String){
        firebaseEventsLogger.logWelcomePageThemeSelected(value)
        facebookEventsLogger.logThemeSelected(value)
    }
    /**
     * Records reaching the second level in both loggers.
     */
    fun logSessionStart(){
        firebaseEventsLogger.logAchievedSecondLevel()
        facebookEventsLogger.logSecondLevelAchieved()
    }
    fun logTutorialStart(){
        firebaseEventsLogger.logWelcomePageSignInSelected()
        facebookEventsLogger.logSignInSelected()
    }
    /**
     * Records joining a group, in Firebase only.
     */
    fun logAdImpression(){
        firebaseEventsLogger.logJoinGroup()
    }
    /**
     * Records an app open, in Firebase only.
     */
    fun logAdClick(){
        firebaseEventsLogger.logAppOpen()

    }
    /**
     * Passes the whole Post to the Firebase article-comments event; nothing is sent while
     * currentPost is null.
     */
    fun logPostView(){
        currentPost?.let { firebaseEventsLogger.logArticlesComments(it) }
    }

    /**
     * index and count are passed on unchanged with the article key and title.
     */
    fun logArticleRead(articleKey: String, articleTitle: String, index: Int, count: Int){
        firebaseEventsLogger.logArticlesOpening(articleKey, articleTitle, index, count)
    }


    fun logFeedOpen(){
        firebaseEventsLogger.logArticleSelectionOpening()
    }
    /**
     * Records earning virtual currency, whereas logIntEvent records spending it.
     */
    fun logRatingShown(amount: Int){
        firebaseEventsLogger.logEarnVirtualCurrency(amount)
    }
    fun logShareEvent(){
        firebaseEventsLogger.logPaymentFailed()
        facebookEventsLogger.logPaymentFailed()

    }
    /**
     * Records the user choosing to try again after a failed payment.
     */
    fun logInviteSent(){
        firebaseEventsLogger.logPaymentFailedTryAgainSelected()
        facebookEventsLogger.logPaymentFailedTryAgain()
    }

    /**
     * Only the second logger records this first-open event.
     */
    fun logDeepLinkOpen(){
        facebookEventsLogger.logFirstOpen()
    }
    /**
     * Records a get-subscription selection in both loggers.
     */
    fun logLogout(){
        firebaseEventsLogger.logGetSubscriptionSelected()
        facebookEventsLogger.logGetSubscriptionSelected()
    }
    /**
     * As with logPostView, nothing is sent while currentQuestion is null.
     */
    fun logQuestionView(){
        currentQuestion?.let { firebaseEventsLogger.logHelpComments(it) }
    }
    fun logQuestionAnswer(){
        firebaseEventsLogger.logHelp()
    }
    /**
     * The three help-question methods pass id and a possibly null text straight through. They
     * differ only in the event sent: new question, opening, or bookmark.
     */
    fun logScoreUpdate(id: Int, text: String?){
        firebaseEventsLogger.logHelpNewQuestion(id, text)
    }
    fun logRankUpdate(id: Int, text: String?){
        firebaseEventsLogger.logHelpOpeningQuestion(id, text)
    }
    fun logProgressUpdate(id: Int, text: String?){
        firebaseEventsLogger.logHelpQuestionBookmark(id, text)
    }
    fun logLanguageChange(language: String){
        firebaseEventsLogger.logWelcomePageLanguageSelected(language)
        facebookEventsLogger.logWelcomeLanguageSelected(language)
    }
    /**
     * Sends the lecture comments event; logLectureComplete sends the first-opening event.
     */
    fun logLectureStart(contentLectureKey: String){
        firebaseEventsLogger.logLectureComments(contentLectureKey)
    }
    fun logLectureComplete(contentLectureKey: String){
        firebaseEventsLogger.logLectureFirstOpening(contentLectureKey)
    }
    fun logLectureLike(contentLectureKey: String, likeStatus: String){
        firebaseEventsLogger.logLectureValuation(contentLectureKey, likeStatus)
    }
    /**
     * Level methods map as follows: logStreakDays sends level end, and logLevelUp sends level
     * start to Firebase and level achieved to the second logger. logBadgeEarned sends level up.
     */
    fun logStreakDays(level: Int){
        firebaseEventsLogger.logLevelEnd(level)
    }
    fun logLevelUp(level: Int){
        firebaseEventsLogger.logLevelStart(level)
        facebookEventsLogger.logLevelAchieved(level)
    }
    fun logBadgeEarned(level: Int){
        firebaseEventsLogger.logLevelUp(level)
    }

}
