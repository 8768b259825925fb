/*
 * Supplies a shared base for activities that turns BaseView callbacks into snackbars, overlays and
 * progress changes, and reacts to connectivity changes. onCreate restores state from BundleCache,
 * registers a retry action with OverlayManager, subscribes to NetworkMonitor and attaches the
 * tooltip and banner controllers to the content container. onDestroy removes the NetworkMonitor
 * listener. Saving moves the fragment state out of the outgoing Bundle into BundleCache, and
 * restoring puts it back before super.onCreate runs. Each error callback runs cancelRequests and
 * onHideErrors, then shows its message on getRootView.
 */
package ru.lanrafen.android.base

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hitechrush.jaxarush.R
import com.zeugmasolutions.localehelper.LocaleAwareCompatActivity
import org.koin.android.ext.android.inject
import ru.lanrafen.android.core.ErrorMessages
import ru.lanrafen.android.achievements.BannerController
import ru.lanrafen.android.achievements.EventTracker
import ru.lanrafen.android.achievements.NetworkMonitor
import ru.lanrafen.android.achievements.OverlayManager
import ru.lanrafen.android.achievements.ProgressOverlayManager
import ru.lanrafen.android.achievements.TooltipManager
import ru.lanrafen.android.cache.BundleCache
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.ui.splash.SplashActivity

abstract class BaseActivity : LocaleAwareCompatActivity(), BaseView, NetworkMonitor.ConnectivityListener {

    protected val bannerController: BannerController by inject()
    protected val eventTracker: EventTracker by inject()
    protected val tooltipManager: TooltipManager by inject()
    protected var isReady: Boolean = true

    /**
     * Subclasses override this to have a Bundle saved under BUNDLE_VIEW_STATE, while the default
     * null makes onSaveInstanceState skip that save.
     */
    open val viewState: Bundle?
        get() = null

    abstract fun getRootView(): View?

    open fun onRetry() = Unit
    open fun onHideErrors() = Unit

    /**
     * Called on every onCreate, including a first launch with a null savedInstanceState, with
     * whatever bundleCache.restoreBundle returns for BUNDLE_VIEW_STATE.
     */
    open fun onViewStateRestored(savedInstanceState: Bundle?) = Unit

    private val bundleCache: BundleCache by inject()
    private val progressOverlay: ProgressOverlayManager by inject()
    private val networkMonitor: NetworkMonitor by inject()
    private val overlayManager: OverlayManager by inject()


    override fun onCreate(savedInstanceState: Bundle?) {
        // Состояние фрагментов сохраняется и восстанавливается через bundleCache
        if (savedInstanceState != null) restoreFragmentsState(savedInstanceState)
        // Runs after restoreFragmentsState so that the superclass, which restores fragments from
        // savedInstanceState here, finds the entry under FRAGMENTS_TAG.
        super.onCreate(savedInstanceState)
        onViewStateRestored(bundleCache.restoreBundle(BUNDLE_VIEW_STATE, savedInstanceState))
        // Registers onRetry as an action with the same overlayManager that shows the overlay in
        // showEmpty.
        overlayManager.addAction { onRetry() }
        // Paired with removeListener in onDestroy, and changes arrive in onConnectivityChanged.
        networkMonitor.addListener(this)
        tooltipManager.attach(this, contentContainer)
        bannerController.attach(this, contentContainer)
    }

    override fun onDestroy() {
        super.onDestroy()
        eventTracker.logAppStart()
        networkMonitor.removeListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Must follow super.onSaveInstanceState, because that call is where the superclass writes
        // fragment state under FRAGMENTS_TAG, and before it there is nothing to move.
        saveFragmentsState(outState)
        viewState?.let { bundleCache.saveBundle(BUNDLE_VIEW_STATE, it, outState) }
    }

    private fun restoreFragmentsState(outState: Bundle) {
        // If bundleCache has no saved bundle, null is stored under FRAGMENTS_TAG.
        val fragmentsBundle = bundleCache.restoreBundle(BUNDLE_FRAGMENTS_STATE, outState)
        outState.putParcelable(
            FRAGMENTS_TAG,
            fragmentsBundle?.getParcelable(EXTRA_FRAGMENTS_STATE)
        )
    }

    private fun saveFragmentsState(outState: Bundle) {
        val fragmentsState =
            outState.getParcelable<Parcelable>(FRAGMENTS_TAG)
        // The entry is cleared from outState and kept only in bundleCache. restoreFragmentsState
        // puts it back under the same key.
        outState.putParcelable(FRAGMENTS_TAG, null)
        // The Parcelable may be null if the superclass wrote none, and it is wrapped under
        // EXTRA_FRAGMENTS_STATE, the key restoreFragmentsState reads back.
        val bundle = Bundle()
        bundle.putParcelable(EXTRA_FRAGMENTS_STATE, fragmentsState)
        bundleCache.saveBundle(BUNDLE_FRAGMENTS_STATE, bundle, outState)
    }


    override fun showContent() { contentContainer?.let { progressOverlay.showProgress(it) } }

    /**
     * If getRootView returns null, the error is not shown, though cancelRequests and onHideErrors
     * have already run.
     */
    override fun showTimeoutError() {
        cancelRequests()
        onHideErrors()
        getRootView()?.showErrorSnackbar(getString(R.string.error_timeout))
    }

    override fun showNetworkError() {
        cancelRequests()
        onHideErrors()
        getRootView()?.showErrorSnackbar(getString(R.string.error_network))
    }

    override fun showUnknownError() {
        cancelRequests()
        onHideErrors()
        getRootView()?.showErrorSnackbar(getString(R.string.error_unknown))
    }

    override fun showRequestLimitError() {
        cancelRequests()
        onHideErrors()
        getRootView()?.showErrorSnackbar(getString(R.string.error_request_limit))
    }

    override fun showErrorCode(code: Int) {
        cancelRequests()
        onHideErrors()
        // getString inserts code into the format arguments of error_code.
        getRootView()?.showErrorSnackbar(getString(R.string.error_code, code))
    }

    override fun showError(errorCode: String) {
        cancelRequests()
        onHideErrors()
        getRootView()?.showErrorSnackbar(ErrorMessages.getErrorMessage(this, errorCode))
    }

    /**
     * Shows no snackbar, only an overlay over the content container, and onConnectivityChanged
     * dismisses that same overlay.
     */
    override fun showEmpty() {
        cancelRequests()
        onHideErrors()
        contentContainer?.let { overlayManager.showOverlay(it) }
    }

    override fun onConnectivityChanged(connected: Boolean) {
        if (connected) {
            contentContainer?.let {
                overlayManager.dismissView(it)
                // onRetry runs 300 ms after the overlay is dismissed, posted on the container
                // view.
                it.postDelayed({ onRetry() }, 300)
            }
        } else {
            // Losing connectivity reuses showEmpty, so progress is dismissed and the overlay
            // shown.
            showEmpty()
        }
    }

    override fun cancelRequests() {
        progressOverlay.dismissProgress()
    }

    override fun hideRefresh() {
        // A layout without a SwipeRefreshLayout of this id makes the call a no-op.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.apply {
            if (isRefreshing) isRefreshing = false
        }
    }

    override fun redirectToSplash() {
        startActivity(
            Intent(this, SplashActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK clears every activity in the task before
                // SplashActivity starts.
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                )
                putExtra(EXTRA_NOT_AUTHORIZED, true)
            }
        )
    }

    /**
     * Looked up again on every access and not cached.
     */
    private val contentContainer: ViewGroup?
        get() = window.decorView.findViewById<ViewGroup>(android.R.id.content)

    private companion object {
        const val EXTRA_NOT_AUTHORIZED = "extra.NOT_AUTHORIZED"
        const val BUNDLE_VIEW_STATE = "bundle.BUNDLE_VIEW_STATE"
        const val BUNDLE_FRAGMENTS_STATE = "bundle.BUNDLE_FRAGMENTS_STATE"
        const val EXTRA_FRAGMENTS_STATE = "extra.FRAGMENTS_STATE"
        // This is the key the support FragmentActivity saves fragments under, and the save/restore
        // pair depends on this exact string.
        const val FRAGMENTS_TAG = "android:support:fragments"
    }
}
