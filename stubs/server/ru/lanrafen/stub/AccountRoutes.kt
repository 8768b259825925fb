/*
 * Backend stand-in (tests and the start command): the endpoints of settings, profile, achievements and notifications.
 * Profile fields, password and email stay in User; the rest a user owns here is kept per server in Account.
 */
package ru.lanrafen.stub

import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** What the account endpoints keep beside User. */
class Account {
    /** Linked social networks per user: network key to the network's user id. */
    val socials = mutableMapOf<User, MutableMap<String, String>>()
    /** The avatar source image each user uploaded last, and the avatar made of it. */
    val avatarSources = mutableMapOf<User, ByteArray>()
    val avatars = mutableMapOf<User, ByteArray>()
    /** The addresses confirmation letters were sent to, in order. */
    val letters = mutableListOf<String>()
    /** Ids of the achievements each user has been told of. */
    val reported = mutableMapOf<User, MutableSet<Int>>()
    /** FCM tokens dropped by the devices that signed out. */
    val droppedTokens = mutableListOf<String>()
    var lastNotificationId = 0
}

val StubServer.account: Account get() = area("account") { Account() }

/** Gives [user] a new unread notification of [type], newest first; [fields] are its other Notification fields. */
fun StubServer.notify(user: User, type: String, title: String, fields: Map<String, Any?> = mapOf()) =
    (mutableMapOf<String, Any?>("id" to ++account.lastNotificationId, "type" to type, "title" to title, "description" to "",
        "time" to System.currentTimeMillis(), "isRead" to false, "quantity" to 0) + fields).toMutableMap()
        .also { user.notifications.add(0, it) }

/** The user's achievements: points are counted from the user's state, and earned ones are reported until read. */
@Suppress("UNCHECKED_CAST")
private fun StubServer.achievementsOf(user: User) = (seed["achievements"] as List<Map<String, Any?>>).map { seedItem ->
    val id = (seedItem["id"] as Double).toInt()
    val total = (seedItem["totalPoints"] as Double).toInt()
    val points = minOf(total, when (seedItem["measure"]) {
        "openedLectures" -> user.openedLectures.size
        "blackMatter" -> user.blackMatter
        else -> 1
    })
    seedItem - "measure" + mapOf("completedPoints" to points, "status" to if (points == total) "COMPLETED" else "IN_PROGRESS",
        "isReported" to (points < total || id in account.reported.getOrPut(user) { mutableSetOf() }))
}

/** An image answer, as the pictures are served. */
private fun Call.image(bytes: ByteArray?) = MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes ?: fail(404, "UNKNOWN")))

private fun Call.notification() = user.notifications.firstOrNull { (it["id"] as Number).toString() == path("id") }
    ?: fail(404, "NOTIFICATION_NOT_FOUND")

fun StubServer.accountRoutes() {
    post("me") {
        val profile = body()
        user.name = profile["displayName"] as String
        listOf("country", "city", "statusCode").forEach { user.fields[it] = profile[it] }
        user.profile()
    }
    post("me/email") {
        val email = body()["newValue"] as String
        if (users.any { it !== user && it.email.equals(email, ignoreCase = true) }) fail(400, "LOGIN_EMAIL_USED_BY_ANOTHER_USER")
        user.email = email
        user.emailConfirmed = false
        account.letters += email
        notify(user, "NOTIFICATION_USER_ACTIVATION_REQUIRED", "", mapOf("user" to mapOf("id" to user.id, "displayName" to user.name)))
        user.profile() + ("email" to email)
    }
    post("me/email/code") {
        if (user.email.isEmpty()) fail(400, "USER_HAVE_NO_EMAIL")
        account.letters += user.email
        user.email
    }
    post("me/password") {
        val request = body()
        if (request["oldValue"] != user.password) fail(400, "INVALID_OLD_PASSWORD")
        user.password = request["newValue"] as String
        true
    }
    post("me/pictures-private/avatar-source") {
        account.avatarSources[user] = parts().first().second
        true
    }
    get("me/pictures-private/avatar-source") { image(account.avatarSources[user]) }
    post("me/avatar") {
        val picture = Base64.getDecoder().decode(json() as String)
        account.avatars[user] = picture
        user.fields["pictureUrl"] = "${url}api/1.0/rest/users/user${user.id}/avatar?v=${picture.contentHashCode()}"
        true
    }
    get("users/user{id}/avatar") { image(account.avatars[users.firstOrNull { it.id.toString() == path("id") }]) }
    get("me/socials") {
        account.socials.getOrPut(user) { mutableMapOf() }
            .map { (key, id) -> mapOf("socialNetworkKey" to key, "socialUserId" to id, "isAttached" to true) }
    }
    delete("me/socials") { account.socials[user]?.remove(body()["socialNetworkKey"]) != null }
    delete("fcm") { query("identifier")?.let { account.droppedTokens += it } != null }
    delete("auth/delete_my_account") {
        val gone = user
        users.remove(gone)
        sessions.values.removeAll { it === gone }
        true
    }
    get("achievements/users/current") { achievementsOf(user) }
    post("achievements/achievement{id}/read") { account.reported.getOrPut(user) { mutableSetOf() }.add(path("id").toInt()) }
    get("notifications") { page(user.notifications) }
    get("notifications/notification{id}") { notification() }
    post("notifications/notification{id}/read") { notification().apply { this["isRead"] = query("status").toBoolean() } }
}
