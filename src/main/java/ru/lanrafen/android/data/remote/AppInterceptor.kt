/*
 * Checks, decorates and post-processes each HTTP call of an OkHttp client. It stops early when
 * there is no network or the request body is over the size limit, adds the stored session cookie
 * and fixed headers, then reads the reply. A successful reply carrying a JSESSIONID cookie updates
 * the stored session. Replies that mean the session is lost reset stored user state and end in
 * AuthException.
 */
package ru.lanrafen.android.data.remote

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import ru.lanrafen.android.achievements.NetworkMonitor
import ru.lanrafen.android.achievements.PreferencesManager

/**
 * 5 * 1024 * 1024 = 5,242,880 bytes, so a request body of 5,242,881 bytes or more is rejected.
 */
private const val REQUEST_LIMIT = 5 * 1024 * 1024L
private const val URI_ME = "rest/me"
private const val URI_DEL_MY_ACCOUNT = "rest/auth/delete_my_account"
private const val HEADER_CONTENT_TYPE = "Content-Type"
private const val HEADER_CONTENT_TYPE_VALUE = "application/json"
private const val HEADER_COOKIE = "Cookie"
private const val HEADER_SET_COOKIE = "Set-Cookie"
private const val HEADER_USER_AGENT = "User-Agent"

class AppInterceptor(
    private val preferencesManager: PreferencesManager,
    private val networkManager: NetworkMonitor,
    private val coroutineScope: CoroutineScope,
    private val userAgent: String,
) : Interceptor {

    /**
     * The reset runs in coroutineScope, so it may finish after the AuthException thrown by the
     * caller has already propagated.
     */
    private fun handleAuthError() {
        coroutineScope.launch {
            preferencesManager.apply {
                clearSessionId()
                setUserLogin(false)
                setUserHasSubscription(false)
                setStartQuizFinished(false)
                setAppLanguage("")
            }
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Оборваться при отсутствии интернета
        if (!networkManager.isNetworkConnected()) throw NoNetworkException()

        // Проверка размера запроса
        val request = chain.request()
        val requestBody = request.body
        // contentLength() is -1 when the length is unknown, and a missing body counts as 0, so
        // both pass this check.
        if ((requestBody?.contentLength() ?: 0L) > REQUEST_LIMIT) throw RequestLimitException()

        val url = request.url.toString()

        // Подготовка запроса
        val newRequest = request
            .newBuilder()
            .apply {
                val cookie = preferencesManager.getSessionId()
                if (cookie.isNotEmpty()) addHeader(HEADER_COOKIE, cookie)
                addHeader(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_VALUE)
                addHeader(HEADER_USER_AGENT, userAgent)
            }
            .build()

        // Запрос
        val response = chain.proceed(newRequest)
        val code = response.code
        // A response body can be read only once, so it is buffered here and rebuilt below for the
        // caller.
        val content = response.body?.string() ?: ""
        val contentType = response.body?.contentType()

        // Авторизация потеряна или аккаунт удалён
        if ((url.contains(URI_ME) && content.isEmpty()) || url.contains(URI_DEL_MY_ACCOUNT)) {
            handleAuthError()
            throw AuthException()
        }

        // Сохранение сессии из Set-Cookie; редирект 302 означает потерю авторизации
        if (response.isSuccessful) {
            if (response.headers(HEADER_SET_COOKIE).isNotEmpty()) {
                response.headers(HEADER_SET_COOKIE).forEach { cookie ->
                    if (cookie.contains("JSESSIONID")) {
                        // For "JSESSIONID=abc; Path=/" this keeps "JSESSIONID=abc", which is sent
                        // back unchanged as the Cookie header.
                        val sessionId = cookie.substringBefore(";")
                        preferencesManager.saveSessionId(sessionId)
                    }
                }
            }
        } else if (code == 302) {
            handleAuthError()
            throw AuthException()
        }

        return response
            .newBuilder()
            .body(content.toResponseBody(contentType))
            .build()
    }
}
