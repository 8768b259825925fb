/*
 * Drives Play in-app updates for one attached activity. checkForUpdate reads the update info; an
 * available update triggers a remote config fetch, and its completion picks an IMMEDIATE or
 * FLEXIBLE flow from a config flag, while an update already in progress resumes the immediate flow
 * at once. attachActivity must run first, because appUpdateManager and activity start null and
 * every path is skipped until then. Every flow uses request code 11, and onActivityResult counts
 * declines, which limit later requests. The install state listener passes download progress and
 * completion on only while immediate mode is off.
 */
package ru.lanrafen.android.achievements

import android.app.Activity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.hitechrush.jaxarush.R

class InAppUpdateManager(
    private val remoteConfig: FirebaseRemoteConfig,
) {
    /**
     * Created per activity in attachActivity. While it is null, checkForUpdate and both flows do
     * nothing.
     */
    private var appUpdateManager: AppUpdateManager? = null
    private var activity: Activity? = null
    /**
     * Set from remote config on each completed fetch. It also decides which counter a declined
     * flow raises and whether download events are passed on.
     */
    private var immediateUpdatesEnabled = false
    /**
     * Guards against a second flow while one is pending. Cleared on a non-OK result or when a
     * limit blocks the request.
     */
    private var updateRequested = false
    private var flexiblePromptDismissed = false
    /**
     * Counts declined immediate flows. Once it reaches 2, isPromptAllowed stays false for this
     * instance.
     */
    private var immediateRetryCount = 0
    /**
     * Counts declined flexible flows. After one decline the count is 1, so isDeferredAllowed
     * blocks every later flexible request.
     */
    private var deferredCount = 0

    private var flexibleInstallCallback: (() -> Unit)? = null
    private var downloadedCallback: (() -> Unit)? = null
    private var progressCallback: ((bytesDownloaded: Long, totalBytes: Long) -> Unit)? = null

    private val installStateListener: InstallStateUpdatedListener =
        InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADING) {
                val bytesDownloaded = state.bytesDownloaded()
                val totalBytesToDownload = state.totalBytesToDownload()
                notifyProgress(bytesDownloaded, totalBytesToDownload)
            }
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                notifyDownloaded()
            }
        }

    /**
     * The listener is removed from the old manager before it is replaced, so a previous manager
     * does not keep reporting into this instance.
     */
    fun attachActivity(activity: Activity) {
        this.activity = activity
        appUpdateManager?.unregisterListener(installStateListener)
        appUpdateManager = AppUpdateManagerFactory.create(activity)
        appUpdateManager?.registerListener(installStateListener)
    }

    fun setFlexibleInstallCallback(callback: () -> Unit) {
        flexibleInstallCallback = callback
    }

    /**
     * Clears the flag that is set once [flexibleInstallCallback] has been invoked,
     * so the immediate update flow may be offered again.
     */
    fun resetPrompt() {
        flexiblePromptDismissed = false
    }

    fun checkForUpdate() {
        appUpdateManager?.let { manager ->
            val appUpdateInfoTask = manager.appUpdateInfo
            appUpdateInfoTask?.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
                override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                    // An available update does not start a flow here, because the flow type is
                    // only known after the config fetch.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        fetchRemoteConfig()
                    } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        activity?.let { activity ->
                            // 11 is the request code checked in onActivityResult
                            appUpdateManager?.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                activity,
                                11,
                            )
                        }
                    } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        notifyDownloaded()
                    }
                }
            })
        }
    }

    /**
     * Example with immediate mode on: a first decline sets the count to 1, the callback fires and
     * the prompt is marked dismissed. After resetPrompt, another request passes. A second decline
     * sets the count to 2, so no callback fires and no later immediate flow is started.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == 11) {
            if (resultCode != Activity.RESULT_OK) {
                updateRequested = false
                if (immediateUpdatesEnabled) {
                    immediateRetryCount++
                    if (isPromptAllowed()) {
                        flexibleInstallCallback?.invoke()
                        flexiblePromptDismissed = true
                    }
                } else {
                    deferredCount++
                }
            }
        }
    }

    private fun notifyDownloaded() {
        if (!immediateUpdatesEnabled) {
            downloadedCallback?.invoke()
        }
    }

    private fun notifyProgress(bytesDownloaded: Long, totalBytes: Long) {
        if (!immediateUpdatesEnabled) {
            progressCallback?.invoke(bytesDownloaded, totalBytes)
        }
    }

    /**
     * Both conditions must hold: the flexible callback has not fired since the last resetPrompt,
     * and fewer than two immediate flows were declined.
     */
    private fun isPromptAllowed(): Boolean {
        return !flexiblePromptDismissed && immediateRetryCount < 2
    }

    private fun isDeferredAllowed(): Boolean {
        return deferredCount < 1
    }

    /**
     * The listener is registered with the activity, so Tasks drops it when that activity stops,
     * and no flow starts on a stopped screen.
     */
    private fun fetchRemoteConfig() {
        activity?.let { activity ->
            remoteConfig.fetchAndActivate().addOnCompleteListener(activity, UpdateConfigListener(activity))
        }
    }

    private inner class UpdateConfigListener(
        private val activity: Activity,
    ) : OnCompleteListener<Boolean?> {
        /**
         * Runs whether the fetch succeeded or not. The flag is read either way, so a failed fetch
         * uses whatever value remote config already holds.
         */
        override fun onComplete(task: Task<Boolean?>) {
            val remoteConfig = this@InAppUpdateManager.remoteConfig

            immediateUpdatesEnabled =
                remoteConfig.getBoolean(activity.getString(R.string.is_immediate_in_app_updates_key))

            // updateRequested is set before the asynchronous info request, so a second completion
            // arriving meanwhile starts nothing.
            if (!updateRequested) {
                updateRequested = true
                if (immediateUpdatesEnabled) {
                    if (isPromptAllowed()) {
                        appUpdateManager?.let { manager ->
                            val appUpdateInfoTask = manager.appUpdateInfo
                            appUpdateInfoTask?.addOnSuccessListener(object :
                                OnSuccessListener<AppUpdateInfo?> {
                                    override fun onSuccess(appUpdateInfo: AppUpdateInfo?) {
                                        // Fresh update info is requested here rather than reusing
                                        // the info from checkForUpdate.
                                        appUpdateManager?.startUpdateFlowForResult(
                                            appUpdateInfo!!,
                                            AppUpdateType.IMMEDIATE,
                                            activity,
                                            11,
                                        )
                                    }
                                })
                        }
                    } else {
                        // Cleared so that a later check can reach this decision again once
                        // resetPrompt allows it.
                        updateRequested = false
                    }
                } else {
                    if (isDeferredAllowed()) {
                        appUpdateManager?.let { manager ->
                            val appUpdateInfoTask = manager.appUpdateInfo
                            appUpdateInfoTask?.addOnSuccessListener(object :
                                OnSuccessListener<AppUpdateInfo?> {
                                    override fun onSuccess(appUpdateInfo: AppUpdateInfo?) {
                                        appUpdateManager?.startUpdateFlowForResult(
                                            appUpdateInfo!!,
                                            AppUpdateType.FLEXIBLE,
                                            activity,
                                            11,
                                        )
                                    }
                                })
                        }
                    } else {
                        updateRequested = false
                    }
                }
            }
        }
    }
}
