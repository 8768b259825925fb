/*
 * Backend stand-in for the tests and the start: sign-up, log-in, log-out, password reset, completing an anonymous
 * account, social sign-in, the session user's profile (`me`), the general info and the unread notification count.
 */
package ru.lanrafen.stub

import java.net.URLEncoder

/** The sign-in pages of the networks the app signs in with through its WebView. */
private val OAUTH_PAGES = mapOf(
    "github" to "https://github.com/login/oauth/authorize",
    "linkedin" to "https://www.linkedin.com/oauth/v2/authorization",
    "twitter" to "https://api.twitter.com/oauth/authenticate"
)

/** The network's sign-in page, sending the user back to [callback] (a path under the API root). */
private fun Call.oauthPage(callback: String): String =
    (OAUTH_PAGES[path("provider")] ?: fail(404, "UNKNOWN")) + "?client_id=stub&redirect_uri=" +
        URLEncoder.encode("${server.url}api/1.0/rest/$callback", "UTF-8")

fun StubServer.authRoutes() {
    post("auth/signup/email") {
        val request = body()
        val email = request["email"] as String
        if (users.any { it.email.equals(email, ignoreCase = true) }) fail(400, "LOGIN_EMAIL_USED_BY_ANOTHER_USER")
        val user = addUser(email, request["password"] as String, request["displayName"] as String)
        startSession(user)
        user.fields["key"]
    }
    post("auth/signup/anonymous") {
        val user = addUser("", "", "")
        startSession(user)
        user.fields["key"]
    }
    post("auth/login/email") {
        val request = body()
        val user = users.firstOrNull { it.email.isNotEmpty() && it.email.equals(request["email"] as String?, ignoreCase = true) }
        if (user == null || user.password != request["password"]) fail(400, "LOGIN_INVALID_EMAIL_OR_PASSWORD")
        startSession(user)
        user.fields["key"]
    }
    post("auth/login/secret") {
        val user = users.firstOrNull { it.secretKey == body()["secretKey"] } ?: fail(404, "USER_NOT_FOUND")
        startSession(user)
        user.fields["key"]
    }
    post("auth/update") {
        val request = body()
        val email = request["email"] as String
        if (users.any { it !== user && it.email.equals(email, ignoreCase = true) }) fail(400, "LOGIN_EMAIL_USED_BY_ANOTHER_USER")
        user.email = email
        user.password = request["password"] as String
        user.fields["key"]
    }
    post("settings/personal_information") {
        (body()["name"] as Map<*, *>?)?.let { user.name = it["data"] as String }
        mapOf("name" to mapOf("data" to user.name, "isVisible" to true))
    }
    // No network confirms a token or a sign-in code to the stand-in, so social sign-in and attaching always fail.
    get("auth/signup/socialm/{provider}") { fail(401, "AUTHORIZATION_ERROR") }
    get("me/socials/attachm/{provider}") { user; fail(401, "AUTHORIZATION_ERROR") }
    post("auth/signup/social/{provider}") { oauthPage("auth/signup/social/${path("provider")}/callback") }
    post("me/socials/attach/{provider}") { user; oauthPage("me/socials/attach/${path("provider")}/callback") }
    get("auth/signup/social/{provider}/callback") { status = 302; headers += "Location" to "/error?code=AUTH"; Unit }
    get("me/socials/attach/{provider}/callback") { status = 302; headers += "Location" to "/me/settings?error=attach"; Unit }
    post("auth/password/forgot") {
        val email = query("email")
        users.any { it.email.isNotEmpty() && it.email.equals(email, ignoreCase = true) }.also { if (it) passwordResets += email!! }
    }
    // The server ends the session and sends the browser to its sign-in page; the app takes the redirect as a lost session.
    post("logout") { sessions.remove(sessionId); status = 302; headers += "Location" to "/login"; Unit }
    get("me") { user.profile() }
    get("general/info") { mapOf("application" to seed["application"]) }
    get("notifications/unread/count") { user.notifications.count { it["isRead"] != true } }
}
