/*
 * Backend stand-in (tests and the start command): the endpoints of posts, groups and chat groups.
 * Groups and posts are seeded from community.json; a user joins and leaves a group through its members, and a group's
 * user count is its seeded members plus those who joined. Lists are searched, filtered, ordered and paged by page index
 * (`offset`). A post's likes and comments, and a group's chat, are discussions of DiscussionRoutes ("POST", "GROUP");
 * a post's seeded likes and a chat's seeded comments are added when the discussion is first asked for.
 */
package ru.lanrafen.stub

class SeedGroup(val id: Int, val key: String, val type: String, val title: String, val description: String = "",
                val pictureUrl: String = "", val avatarUrl: String = "", val members: Int = 0)
class SeedPost(val id: Int, val key: String, val group: String, val title: String, val description: String = "",
               val content: String = "", val author: SeedAuthor, val time: Long, val likes: Int = 0)
class SeedChat(val group: String, val comments: List<SeedComment>)

/** A user's membership of a group; `id` is the member id the app removes it by. */
class Membership(val id: Int, val groupKey: String, val userId: Int, val status: String = "MEMBER")

class Community(val groups: List<SeedGroup>, val posts: List<SeedPost>) {
    val members = mutableListOf<Membership>()
    var nextMemberId = 1
}

val StubServer.community: Community get() = area("community")

fun StubServer.communityRoutes() {
    val state = area("community") { Community(seedList("groups"), seedList("posts")) }
    val chats = seedList<SeedChat>("chats")

    fun Call.group(key: String) = state.groups.firstOrNull { it.key == key } ?: fail(404, "INVALID_ARGUMENT")
    fun Call.memberOf(g: SeedGroup) = state.members.firstOrNull { it.groupKey == g.key && it.userId == user.id }
    fun Call.chat(g: SeedGroup): StubDiscussion {
        val fresh = discussions.list.none { it.type == "GROUP" && it.entityId == g.id }
        return discussions.discussionOf("GROUP", g.id).also { d ->
            if (fresh) chats.filter { it.group == g.key }.flatMap { it.comments }.forEach { discussions.addSeed(d, it) }
        }
    }
    fun Call.usersCount(g: SeedGroup) = g.members + state.members.count { it.groupKey == g.key }
    fun Call.groupJson(g: SeedGroup) = mapOf("id" to g.id, "key" to g.key, "type" to g.type, "title" to g.title,
        "description" to g.description, "pictureUrl" to g.pictureUrl, "avatarUrl" to g.avatarUrl, "usersCount" to usersCount(g),
        "meGroupInfo" to memberOf(g)?.let { mapOf("userGroupId" to it.id, "status" to it.status) }, "levelToEditor" to 10,
        "visibilityStatus" to "PUBLIC", "commentsCount" to chat(g).let { d -> discussions.comments.count { it.discussion == d } },
        "userDiscussionInfo" to mapOf("newCommentsCount" to discussions.newCount(chat(g), user.id)))
    /** A post's discussion; the seeded likes are votes of site users (ids -1, -2, ...) cast when it is made. */
    fun postDiscussion(p: SeedPost): StubDiscussion {
        val fresh = discussions.list.none { it.type == "POST" && it.entityId == p.id }
        return discussions.discussionOf("POST", p.id).also { d -> if (fresh) (1..p.likes).forEach { d.votes[-it] = "LIKE" } }
    }
    fun Call.likes(p: SeedPost) = discussions.likes(postDiscussion(p).votes, user.id)
    fun Call.postJson(p: SeedPost) = group(p.group).let { g ->
        mapOf("id" to p.id, "key" to p.key, "title" to p.title, "description" to p.description, "content" to p.content,
            "pictureUrl" to "", "type" to "ARTICLE", "views" to 0, "createdTime" to p.time, "updatedTime" to p.time,
            "commentsCount" to postDiscussion(p).let { d -> discussions.comments.count { it.discussion == d } },
            "rating" to 0.0, "ratingCount" to 0, "originalGroupInfo" to groupJson(g), "groupTitle" to g.title,
            "authorInfo" to mapOf("userId" to p.author.id, "displayName" to p.author.displayName, "pictureUrl" to p.author.pictureUrl,
                "city" to p.author.city, "level" to p.author.level),
            "likesInfo" to likes(p), "visibilityStatus" to "PUBLIC")
    }
    fun Call.matches(vararg texts: String) = query("query").let { q -> q == null || texts.any { it.contains(q, ignoreCase = true) } }

    get("groups") {
        val found = state.groups.filter { matches(it.title, it.description) && (query("type") ?: it.type) == it.type }
        page(when (query("order")) {
            "NAME" -> found.sortedBy { it.title }
            "MEMBERS" -> found.sortedByDescending { usersCount(it) }
            else -> found
        }).map { groupJson(it) }
    }
    get("groups/group{kid}") { groupJson(group(path("kid"))) }
    get("groups/group{id}/chat") {
        val g = state.groups.firstOrNull { it.id == path("id").toInt() } ?: fail(404, "INVALID_ARGUMENT")
        discussions.json(chat(g), user.id)
    }
    post("groups/group{kid}/members") {
        val g = group(path("kid"))
        if ((body()["userId"] as Double).toInt() != user.id) fail(403, "ACCESS_DENIED")
        val m = memberOf(g) ?: Membership(state.nextMemberId++, g.key, user.id).also { state.members += it }
        mapOf("id" to m.id, "status" to m.status, "position" to 0, "rating" to 0, "userInfo" to mapOf("userId" to user.id,
            "pictureUrl" to user.fields["pictureUrl"], "displayName" to user.name, "level" to user.fields["level"], "solvedTasks" to 0))
    }
    delete("groups/group{kid}/members/member{id}") {
        val m = memberOf(group(path("kid")))?.takeIf { it.id == path("id").toInt() } ?: fail(404, "INVALID_ARGUMENT")
        state.members -= m
        true
    }

    get("posts") {
        val found = state.posts.filter {
            matches(it.title, it.description, it.content) && (query("groupKid") ?: it.group) == it.group &&
                (query("groupType") ?: group(it.group).type) == group(it.group).type
        }
        page(when (query("order")) {
            "POPULAR" -> found.sortedByDescending { likes(it)["count"] as Long }
            "OLD" -> found.sortedBy { it.time }
            else -> found.sortedByDescending { it.time }
        }).map { postJson(it) }
    }
    // The app asks for a post by its key, and by its id where it has no key (bookmarks).
    get("posts/post{key}") { postJson(state.posts.firstOrNull { it.key == path("key") || "${it.id}" == path("key") } ?: fail(404, "INVALID_ARGUMENT")) }
}
