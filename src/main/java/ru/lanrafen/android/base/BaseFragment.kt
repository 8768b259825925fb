/*
 * Base fragment for screens that a presenter drives through BaseView. Each error callback follows
 * the same path: cancelRequests dismisses the progress overlay, hideErrors lets the subclass hide
 * its own views, and then a snackbar is shown on getAnchorView. Koin injects the shared helpers,
 * and rootView, the activity's content container, hosts the progress overlay, the empty overlay,
 * tooltips and banners. View state leaves through getViewState in onSaveInstanceState and comes
 * back through restoreViewState in onCreate under one key. The connectivity listener is added in
 * onActivityCreated and removed in onDestroy.
 */
package ru.lanrafen.android.base

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hitechrush.jaxarush.R
import org.koin.android.ext.android.inject
import ru.lanrafen.android.achievements.BannerController
import ru.lanrafen.android.achievements.EventTracker
import ru.lanrafen.android.achievements.NetworkMonitor
import ru.lanrafen.android.achievements.OverlayManager
import ru.lanrafen.android.achievements.ProgressOverlayManager
import ru.lanrafen.android.achievements.TooltipManager
import ru.lanrafen.android.cache.BundleCache
import ru.lanrafen.android.core.ErrorMessages
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.ui.splash.SplashActivity

/**
 * Abstract base [Fragment] class with common actions implemented:
 *  - skeleton loading
 *  - showing content
 *  - clearing view references
 *  - caching state
 *  - refresh views
 *  - error processing
 */
abstract class BaseFragment : Fragment(), BaseView, NetworkMonitor.ConnectivityListener {

    private val bundleCache: BundleCache by inject()
    private val progressOverlay: ProgressOverlayManager by inject()
    private val networkMonitor: NetworkMonitor by inject()
    private val overlayManager: OverlayManager by inject()

    protected val eventTracker: EventTracker by inject()
    protected val tooltipManager: TooltipManager by inject()
    protected val bannerController: BannerController by inject()

    protected var isReady: Boolean = true

    /**
     * Looked up on every access, so it is null whenever the fragment has no activity or window,
     * and every caller then skips its overlay work silently.
     */
    private val rootView: ViewGroup?
        get() = activity?.window?.decorView?.findViewById(android.R.id.content)

    /**
     * Empty callback needs to be overridden for show/hide some specific views
     */
    open fun hideErrors() {}

    /**
     * A null result drops the error snackbar, but cancelRequests and hideErrors still run in each
     * error callback.
     */
    abstract fun getAnchorView(): View?

    override fun showTimeoutError() {
        cancelRequests()
        hideErrors()
        getAnchorView()?.showErrorSnackbar(
            getString(R.string.error_timeout)
        )
    }

    override fun showNetworkError() {
        cancelRequests()
        hideErrors()
        getAnchorView()?.showErrorSnackbar(
            getString(R.string.error_network)
        )
    }

    /**
     * Base action for every descendant to dispose its views
     */
    open fun clearViewReferences() {}

    /**
     * Override this
     * @return View state which you want to save
     */
    open fun getViewState(): Bundle? = null

    /**
     * Override this
     * @param viewState View state which you want to restore
     */
    open fun restoreViewState(viewState: Bundle?) {}

    /**
     * Override this
     * @param isConnected Network state
     */
    override fun onConnectivityChanged(isConnected: Boolean) {
        // On reconnect the empty overlay is removed and onRetry runs 300 ms later, posted on the
        // root view so it runs on its thread. With no root view, neither happens.
        if (isConnected) {
            rootView?.let { root ->
                overlayManager.dismissView(root)
                root.postDelayed({ onRetry() }, 300)
            }
        } else {
            // Losing the network takes the same path as a presenter reporting NoNetworkException.
            showEmpty()
        }
    }

    /**
     * Override this
     * Called when retry from interactive empty view occurs
     */
    open fun onRetry() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the same key that onSaveInstanceState writes. It runs before any view exists, so
        // subclasses can set the fields their views read.
        restoreViewState(bundleCache.restoreBundle("bundle.BUNDLE_VIEW_STATE", savedInstanceState))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Makes the empty overlay's retry action reach the subclass's onRetry, the same hook used
        // on reconnect.
        overlayManager.addAction { onRetry() }
        networkMonitor.addListener(this)
        tooltipManager.attach(context, rootView)
        bannerController.attach(context, rootView)
    }

    /**
     * This only dismisses the progress overlay. The presenter calls it in its finally block, and
     * every error callback here calls it first.
     */
    override fun cancelRequests() {
        progressOverlay.dismissProgress()
    }

    /**
     * The fragment's own view is searched before the activity's, so a screen-local
     * swipeRefreshLayout wins. Nothing happens if neither has one or it is not refreshing.
     */
    override fun hideRefresh() {
        (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            ?: activity?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout))?.apply {
            if (isRefreshing) {
                isRefreshing = false
            }
        }
    }

    override fun redirectToSplash() {
        context?.let { context ->
            val intent = Intent(context, SplashActivity::class.java)
            intent.run {
                // CLEAR_TASK only takes effect together with NEW_TASK, and it removes the current
                // task's activities so the splash screen starts alone. Nothing starts when the
                // fragment has no context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("extra.NOT_AUTHORIZED", true)
            }
            context.startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        eventTracker.logAppStart()
        // Pairs with the addListener call in onActivityCreated.
        networkMonitor.removeListener(this)
    }

    /**
     * The progress overlay is attached here. launchDataLoad calls this before its block and
     * dismisses it again through cancelRequests.
     */
    override fun showContent() {
        rootView?.let { root ->
            progressOverlay.showProgress(root)
        }
    }

    override fun showErrorCode(code: Int) {
        cancelRequests()
        hideErrors()
        getAnchorView()?.showErrorSnackbar(
            getString(R.string.error_code, code)
        )
    }

    override fun showRequestLimitError() {
        cancelRequests()
        hideErrors()
        getAnchorView()?.showErrorSnackbar(
            getString(R.string.error_request_limit)
        )
    }

    /**
     * The server's error code is turned into text by ErrorMessages. requireContext throws if the
     * fragment is no longer attached.
     */
    override fun showError(errorCode: String) {
        cancelRequests()
        hideErrors()
        getAnchorView()?.showErrorSnackbar(
            ErrorMessages.getErrorMessage(requireContext(), errorCode)
        )
    }

    override fun showUnknownError() {
        cancelRequests()
        hideErrors()
        getAnchorView()?.showErrorSnackbar(
            getString(R.string.error_unknown)
        )
    }

    override fun showEmpty() {
        cancelRequests()
        hideErrors()
        // The overlay shown here carries the onRetry action registered in onActivityCreated.
        rootView?.let { root ->
            overlayManager.showOverlay(root)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When getViewState returns null nothing is written, so onCreate later hands
        // restoreViewState whatever the cache returns for a missing key.
        getViewState()?.let { state ->
            bundleCache.saveBundle("bundle.BUNDLE_VIEW_STATE", state, outState)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super, so subclasses drop view references while the fragment instance itself
        // may live on.
        clearViewReferences()
    }
}
