/*
 * Drives the main screen: each loading method starts work through launchDataLoad, reads from
 * Repository and pushes the result to the attached MainView. The view sits in a nullable field set
 * by setView, so results that arrive while no view is set are dropped. PreferencesManager holds
 * flags that link calls: getRecommendLecture clears the new-user flag that getMainActivityData
 * reads, and disableNotifications turns off the finish-profile prompt. handleNotification runs
 * directly and passes notification opens to NotificationEventManager.
 */
package ru.lanrafen.android.ui.main

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.utils.services.NotificationEventManager

/**
 * Binds BasePresenter to MainView and passes the coroutine scope through; MainPresenter2 gives the
 * working implementation.
 */
abstract class MainPresenter(
        scope: CoroutineScope,
) : BasePresenter<MainView>(scope)

class MainPresenter2(
    private val repository: Repository,
    scope: CoroutineScope,
    private val preferencesManager: PreferencesManager,
    private val notificationEventManager: NotificationEventManager
) : MainPresenter(scope) {

    /**
     * Stays null until setView is called; every callback uses a safe call, so with no view set it
     * does nothing.
     */
    private var view: MainView? = null

    override fun getView(): MainView? {
        return view
    }

    fun setView(view: MainView?) {
        this.view = view
    }

    fun getAchievements() {
        launchDataLoad(false, false) {

            // With no cached profile the coroutine ends with no view call at all.
            val profile = repository.getCachedProfile() ?: return@launchDataLoad
            if (!isEvenId(profile)) {
                view?.showEmptyState()
                return@launchDataLoad
            }
            // Filtering on isReported keeps already reported achievements out; an empty result
            // skips the view call.
            val newAchievements = repository.getAchievements()
                .filter { !it.isReported }
            if (newAchievements.isNotEmpty()) {
                val userId = repository.getCachedUserId()
                view?.showAchievements(newAchievements, userId)
            }
        }
    }

    fun getLecture(key: String) {
        launchDataLoad(true, false) {
            val lecture = repository.getLecture(key)
            view?.openLecture(lecture)
        }
    }

    fun getMainActivityData() {
        launchDataLoad(false, false) {
            // New users get hideLoading, returning users get showLoading.
            preferencesManager.setUserLogin(true)
            if (preferencesManager.isUserNew())
                view?.hideLoading()
            else
                view?.showLoading()

            // first get old profile data
            val oldProfile: Profile? = repository.getCachedProfile()
            // and then get new profile data
            val newProfile: Profile = repository.getProfile()
            // compare old profile and new profile level
            if (oldProfile != null) {
                // Runs only if a cached profile was read before the fresh fetch; for example,
                // cached level 3 and fresh level 4 shows a counter of 4, while an equal or lower
                // level shows nothing.
                val oldLevel = oldProfile.level
                val newLevel = newProfile.level
                if (newLevel > oldLevel)
                    view?.showCounter(newLevel)
            }

            // show UserProfile component if need
            val showFinishProfileView = preferencesManager.isShowFinishProfileView()
            if (showFinishProfileView) {
                // Any one gap triggers the prompt; for example, mail and password both set but
                // email "" still shows it.
                val needProfileUpdate = !newProfile.isMailSet || !newProfile.isPasswordSet || newProfile.email.isEmpty()
                if (needProfileUpdate)
                    view?.showUserProfile(newProfile)
            }
            // if user has subscription - store it
            if (newProfile.premiumStatus != "UNKNOWN" && newProfile.premiumStatus != "FREE")
                // Any status other than the two literal values counts as a subscription, and the
                // flag is rewritten on every call.
                preferencesManager.setUserHasSubscription(true)
            else
                preferencesManager.setUserHasSubscription(false)

            view?.showProfile(newProfile)

            // The unread count goes to showTab, whose parameter is named currentItem.
            val notificationCount = repository.getUnreadNotificationsCount()
            view?.showTab(notificationCount)
        }
    }

    fun getPost(key: String) {
        launchDataLoad(true, false) {
            val post = repository.getPost(key)
            view?.showPost(post)
        }
    }

    fun getProfile() {
        launchDataLoad(true, false) {
            val profile = repository.getProfile()
            view?.showProfile(profile)
        }
    }

    fun getQuestion(key: String) {
        launchDataLoad(true, false) {
            // The key must parse as an Int, or toInt throws NumberFormatException.
            val question = repository.getQuestion(key.toInt())
            view?.showQuestion(question)
        }
    }

    fun getRecommendLecture() {
        launchDataLoad(true, false) {
            // Takes the first recommended lecture and clears the new-user flag, so later
            // getMainActivityData calls show loading.
            val lecture = repository.getRecommendedLectures()[0]
            preferencesManager.setUserIsNotNew()
            view?.showLoading()
            view?.showLecture(lecture)
        }

    }

    fun getTask(key: String) {
        launchDataLoad(true, false) {
            val task = repository.getTask(key)
            view?.showTask(task)
        }
    }

    fun sendFCMTokenIfNeed(token: String) {
        launchDataLoad(false, false) {
            // The sent flag is set only after sendFCMToken returns, so if that call throws, the
            // next call tries again.
            if (repository.isFCMTokenSent()) return@launchDataLoad
            repository.saveToken(token)
            repository.sendFCMToken()
            repository.setFCMTokenSent(true)
        }
    }

    fun handleNotification(id: String?, type: String?) {
        // Only the "backend_notification" type is forwarded, and a null id is ignored.
        if (type != "backend_notification") return
        id?.let { notificationEventManager.sendOpenedEvent(it) }
    }

    fun setAchievementReported(id: Int) {
        launchDataLoad(false, false) {
            repository.setAchievementReported(id)
        }
    }

    // Disable notify for Finish registration
    fun disableNotifications() {
        // Clears the flag that getMainActivityData checks before showing the finish-profile
        // prompt.
        preferencesManager.setShowFinishProfileView(false)
    }
}
