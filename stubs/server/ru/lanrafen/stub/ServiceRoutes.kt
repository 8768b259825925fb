/*
 * Backend stand-in (tests and the start command): the endpoints of reminders, push tokens and events, subscriptions and purchases (issue 14).
 */
package ru.lanrafen.stub

/** What the service endpoints keep. */
class Services {
    /** Each user's reminder schedules (Schedule fields). */
    val schedules = mutableMapOf<User, MutableList<MutableMap<String, Any?>>>()
    var lastScheduleId = 0
    /** The time zone each user chose last. */
    val timeZones = mutableMapOf<User, String>()
    /** Registered FCM tokens, in order. */
    val tokens = mutableListOf<String>()
    /** Push events as (event, FcmEventRequest fields), in order. */
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    /**
     * Purchase tokens the store told of (here: the test), to the product bought; a verified one stays valid, as the app
     * sends an owned purchase again until it is consumed.
     */
    val storePurchases = mutableMapOf<String, String>()
    /** The subscription each user holds, as Subscription fields. */
    val subscriptions = mutableMapOf<User, Map<String, Any?>>()
}

val StubServer.services: Services get() = area("services") { Services() }

private const val SCHEDULES_MAX = 20

private fun Call.schedules() = server.services.schedules.getOrPut(user) { mutableListOf() }

private fun Call.schedule() = schedules().firstOrNull { (it["id"] as Number).toString() == path("id") } ?: fail(404, "UNKNOWN")

fun StubServer.serviceRoutes() {
    get("schedules") { schedules() }
    post("schedules") {
        if (schedules().size >= SCHEDULES_MAX) fail(400, "SCHEDULE_ADDED_ERROR")
        val request = body()
        mutableMapOf<String, Any?>("id" to ++services.lastScheduleId, "time" to request["time"], "dayOfWeek" to request["dayOfWeek"])
            .also { schedules() += it }
    }
    post("schedules/{id}") { schedule().apply { putAll(body().filterKeys { it == "time" || it == "dayOfWeek" }) } }
    delete("schedules/{id}") { schedules().remove(schedule()) }
    post("me/timezone") {
        services.timeZones[user] = json() as String
        mapOf<String, Any?>()
    }
    post("fcm") { services.tokens.add(form("identifier") ?: fail(400, "INVALID_ARGUMENT")) }
    post("fcm_events/{event}") { services.events.add(path("event") to body()) }
    get("subscriptions/best") { services.subscriptions[user] ?: mapOf("id" to -1) }
    post("subscriptions/gateway/android/purchase") {
        val productId = query("productId")
        if (productId == null || services.storePurchases[query("userPurchaseToken")] != productId) fail(400, "PAYMENT_NOT_FOUND")
        @Suppress("UNCHECKED_CAST")
        val product = (seed["products"] as List<Map<String, Any?>>).first { it["productId"] == productId }
        val days = (product["days"] as Double).toLong()
        services.subscriptions[user] = mapOf("id" to services.subscriptions.size + 1, "key" to productId, "title" to product["title"],
            "status" to "ACTIVATED", "daysLeft" to days, "endDate" to System.currentTimeMillis() + days * 86_400_000)
        user.fields["premiumStatus"] = "PREMIUM"
        Unit
    }
}
