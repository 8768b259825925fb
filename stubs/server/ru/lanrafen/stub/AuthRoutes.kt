/*
 * Backend stand-in for the tests and the start: sign-up, log-in, log-out, password reset, the session user's profile
 * (`me`), the general info and the unread notification count.
 */
package ru.lanrafen.stub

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
    post("auth/password/forgot") {
        val email = query("email")
        users.any { it.email.isNotEmpty() && it.email.equals(email, ignoreCase = true) }.also { if (it) passwordResets += email!! }
    }
    post("logout") { sessions.remove(sessionId) != null }
    get("me") { user.profile() }
    get("general/info") { mapOf("application" to seed["application"]) }
    get("notifications/unread/count") { user.notifications.count { it["isRead"] != true } }
}
