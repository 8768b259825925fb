/*
 * Gives the REST and STOMP websocket addresses. Both are read again on every access, so a system
 * property set later still takes effect.
 */
package ru.lanrafen.android

import com.hitechrush.jaxarush.BuildConfig

object AppConstants {

    /** The REST API's base URL: the build's, unless the system property `api.base.url` names another. */
    val API_BASE_URL: String get() = System.getProperty("api.base.url") ?: BuildConfig.API_BASE_URL

    /** The STOMP websocket of the same server. */
    val WEB_SOCKET_URL: String get() = API_BASE_URL.replaceFirst("http", "ws") + "ws"
}
