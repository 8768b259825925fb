/*
 * Runs a social-network login or account link inside a WebView and returns the outcome as the
 * activity result. The provider id and link type come from intent extras or a saved bundle, and
 * onResume passes the presenter an endpoint built from them. The presenter answers through
 * loadAuthPage. The WebView client then keeps the browser on the provider's login pages and passes
 * any page under the API base URL back to the presenter, which closes the screen through
 * finishWithSuccess or showError.
 */
package ru.lanrafen.android.ui.auth.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import com.hitechrush.jaxarush.R

import kotlinx.android.synthetic.main.activity_social_auth.*

import org.koin.android.ext.android.inject

import ru.lanrafen.android.AppConstants
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.extensions2.finishActivityForResultCanceled
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.setupToolbar

class SocialAuthActivity : BaseActivity(), SocialAuthView {

    companion object {
        private val BASE_URL: String get() = AppConstants.API_BASE_URL
        private const val EXTRA_AUTH_PROVIDER_ID = "extra.AUTH_PROVIDER_ID"
        private const val EXTRA_CONNECT_SOCIAL_TYPE = "extra.CONNECT_SOCIAL_TYPE"
    }

    override fun getRootView(): View = coordinatorLayout

    private val presenter: SocialAuthPresenter by inject()

    /**
     * Both lateinit fields must be set by onViewStateRestored before onResume reads type, or the
     * access throws.
     */
    private lateinit var providerId: String
    private lateinit var type: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social_auth)
        setupToolbar(toolbar)
        setupWebView()
    }

    /**
     * A null bundle means a fresh start, so values come from the launching intent; otherwise they
     * come from the bundle built by viewState under the same keys.
     */
    override fun onViewStateRestored(bundle: Bundle?) {
        if (bundle == null) {
            intent.extras?.let {
                providerId = it.getStringExt(EXTRA_AUTH_PROVIDER_ID)

                type = it.getStringExt(EXTRA_CONNECT_SOCIAL_TYPE)
            }
        } else {
            providerId = bundle.getStringExt(EXTRA_AUTH_PROVIDER_ID)
            type = bundle.getStringExt(EXTRA_CONNECT_SOCIAL_TYPE)
        }
    }

    override val viewState: Bundle get() {
        val bundle = Bundle()
        bundle.putString(EXTRA_AUTH_PROVIDER_ID, providerId)
        bundle.putString(EXTRA_CONNECT_SOCIAL_TYPE, type)
        return bundle
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()

        presenter.setView(this)

        // Any type other than the two listed starts no request and leaves the WebView empty.
        when (type) {
            "AUTH_SOCIAL_TYPE" -> {
                getString(
                        R.string.auth_get_redirect_link,
                        BASE_URL,
                        providerId
                ).apply {
                    presenter.getRedirectUrl(this, type)
                }
            }
            "ATTACH_SOCIAL_TYPE" -> {
                getString(
                        R.string.attach_get_redirect_link,
                        BASE_URL,
                        providerId
                ).apply {
                    presenter.getRedirectUrl(this, type)
                }
            }
        }
    }

    private fun setupWebView() {
        webView?.apply {
            requestFocus(View.FOCUS_DOWN)

            clearCache(true)
            clearHistory()

            webViewClient = object : WebViewClient() {

                // Returning true stops the WebView from loading the URL, while falling through to
                // super lets it load. For example, with providerId github, a page outside the
                // /login path is blocked.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                    if (url.startsWith(BASE_URL)) {
                        // A URL under the base URL is the OAuth callback. A denial, or a bare
                        // redirect to the base URL, closes the screen as canceled, and any other
                        // callback goes to the presenter to finish the login.
                        if (url.contains("denied") || url == BASE_URL) {
                            showError()
                        } else {
                            presenter.signUpSocialOAuthCallback(url)
                        }
                        return true
                    // Only the provider's own login pages are loaded in the WebView
                    } else if (providerId == "twitter") {
                        if (!url.startsWith("https://api.twitter.com")) {
                            return true
                        }
                    } else if (providerId == "github") {
                        if (!url.startsWith("https://github.com/login")) {
                            return true
                        }
                    } else if (providerId == "linkedin") {
                        // A cancel page closes the screen but still falls through to super.
                        // Otherwise only the uas login and login-success pages may load, and the
                        // infix or evaluates both checks.
                        if (url.startsWith("https://www.linkedin.com/oauth/v2/login-cancel")) {
                            showError()
                        } else if (!(url.startsWith("https://www.linkedin.com/uas/login")
                         or url.startsWith("https://www.linkedin.com/oauth/v2/login-success")
                          )) {
                            return true
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, url)
                }

                // Returning true keeps every key event away from the WebView.
                override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
                    return true
                }

                // Once GitHub's authorize page has loaded, the WebView is hidden from the user.
                override fun onPageFinished(view: WebView, url: String) {
                    if (url.startsWith("https://github.com/login/oauth/authorize")) {
                        webView?.invisible()
                    }
                }
            }
        }
    }

    override fun loadAuthPage(url: String) {
        webView?.loadUrl(url)
    }

    override fun hideProgress() {
        showUnknownError()
    }

    override fun showError() {
        finishActivityForResultCanceled()
    }

    override fun openOnboarding() {
        eventTracker.logSignUp(providerId)
    }

    override fun openMainScreen() {
        eventTracker.logLogin(providerId)
    }

    /**
     * The caller receives RESULT_OK with an empty Intent, so no login data is passed back.
     */
    override fun finishWithSuccess() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }
}
