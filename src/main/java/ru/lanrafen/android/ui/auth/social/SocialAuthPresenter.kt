/*
 * Performs the two network calls of a social login with OkHttp, carrying the server session cookie
 * stored in PreferencesManager between them. getRedirectUrl posts to the start endpoint, saves any
 * new JSESSIONID and tells the view to load the returned provider URL. signUpSocialOAuthCallback
 * replays the provider's callback URL and treats a redirect that is not an error as success.
 * Results reach only the view attached with setView.
 */
package ru.lanrafen.android.ui.auth.social

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository

class SocialAuthPresenter(
        private val repository: Repository,
        private val httpClient: OkHttpClient,
        private val userAgent: String,
        private val preferencesManager: PreferencesManager,
        scope: CoroutineScope
) : BaseSocialAuthPresenter(scope) {

    /**
     * Null until setView is called; each callback uses a safe call, so results are dropped while
     * no view is attached.
     */
    private var view: SocialAuthView? = null

    override fun getView() = view

    fun setView(view: SocialAuthView?) {
        this.view = view
    }

    fun getRedirectUrl(url: String, type: String) {
        launchDataLoad(true, false) {
            val body = "".toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                    .url(url)
                    .addHeader("Cookie", preferencesManager.getSessionId())
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", userAgent)
                    .post(body)
                    .build()

            val response = withContext(Dispatchers.IO) {
                httpClient.newCall(request).execute()
            }

            // Every double quote is stripped from the body, so a body of "abc" becomes abc.
            val redirectUrl = response.body?.string()?.replace(Regex("\""), "")

            if (response.isSuccessful && !redirectUrl.isNullOrEmpty()) {
                // Each Set-Cookie header containing JSESSIONID is cut at its first semicolon and
                // saved, so JSESSIONID=ab; Path=/ stores JSESSIONID=ab. With several matches, the
                // last one saved wins.
                val cookies = response.headers("Set-Cookie")

                if (cookies.isNotEmpty()) {
                    cookies.forEach { cookie ->
                        if (cookie.contains("JSESSIONID")) {
                            val index = cookie.indexOf(";")
                            val result = if (index >= 0) cookie.substring(0, index) else cookie
                            preferencesManager.saveSessionId(result)
                        }
                    }
                } else {
                    // With no Set-Cookie headers, the session is read from the client's cookie jar
                    // for the same URL and saved as name=value.
                    httpClient.cookieJar
                            .loadForRequest(url.toHttpUrl())
                            .forEach { cookie ->
                                if (cookie.name == "JSESSIONID") {
                                    preferencesManager.saveSessionId("${cookie.name}=${cookie.value}")
                                }
                            }
                }
                view?.loadAuthPage(redirectUrl)
            } else {
                // A failed status and an empty body both end here.
                view?.hideProgress()
                view?.showError()
            }
        }
    }

    fun signUpSocialOAuthCallback(url: String) {
        launchDataLoad(true, false) {
            val request = Request.Builder()
                    .url(url)
                    .addHeader("Cookie", preferencesManager.getSessionId())
                    .build()

            val response = withContext(Dispatchers.IO) {
                httpClient.newCall(request).execute()
            }

            // Success needs a redirect whose location is neither the AUTH error page nor an
            // attach-error settings page; any other response is reported as an error.
            if (response.isRedirect) {
                val webUrl = response.headers["location"] ?: ""

                if (webUrl == "/error?code=AUTH" || webUrl.startsWith("/me/settings?error=attach")) {
                    view?.hideProgress()
                    view?.showError()
                } else {
                    trackLogInOrSignUpEvent()
                    view?.finishWithSuccess()
                }
            } else {
                view?.hideProgress()
                view?.showError()
            }
        }
    }

    /**
     * Fetches the profile and treats level 0 with sublevel 0 as a new account, logging a sign-up;
     * any other combination logs a login.
     */
    private fun trackLogInOrSignUpEvent() {
        launchDataLoad(true, false) {
            val profile = repository.getProfile()
            if (profile.level == 0 && profile.sublevel == 0) {
                view?.openOnboarding()
            } else {
                view?.openMainScreen()
            }
        }
    }
}
