/*
 * Backend stand-in (tests and the start command): the endpoints of discussions, comments, likes and bookmarks.
 * A discussion belongs to one entity, named as `discussions/<kind>{id}` names it, and is made when first asked for;
 * other areas get theirs with `discussions.discussionOf(type, id)` (a group chat: "GROUP"). Comments hold their replies
 * (one level) and each user's vote; the votes HELPFUL and SOLUTION mark a comment useful or the answer. Comments
 * added, edited or deleted through REST go out on the websocket (Stomp.kt) to /topic/discussion/{id}/comments/added,
 * updated (the comment) and deleted (its id). Bookmarks are kept per user: discussions, toggled by the app, and
 * comments (bookmarked on the site; the app lists them). A bookmark shows its entity as its area shows it in
 * `discussions.entities`, else as the entity's own GET route answers. Pictures for comments and articles are uploaded
 * to `images/add` and served under `images/<key>.<ext>`. Seed comments come from discussions.json.
 */
package ru.lanrafen.stub

/** `discussions/<kind>{id}` paths and the entity types they name. */
private val KINDS = mapOf("lecture" to "LECTURE", "task" to "TASK", "question" to "QUESTION", "post" to "POST",
    "forum" to "FORUM_QUESTION", "quiz" to "QUIZ")

/** Votes that count against a comment or discussion; all others count for it. */
private val NEGATIVE = setOf("DISLIKE", "TROLLING", "SPAM", "ABUSE", "FOUL", "DIRTY", "OFFTOPIC", "OUTDATED", "FAKE",
    "DUPLICATE", "AWFUL")

class SeedPerson(val id: Int, val displayName: String, val level: Int = 0, val city: String = "")
class SeedComment(val owner: SeedPerson, val message: String, val time: Long, val votes: Map<String, String> = emptyMap(),
                  val replies: List<SeedComment> = emptyList())
class SeedDiscussion(val type: String, val entityId: Int, val comments: List<SeedComment>)

class StubDiscussion(val id: Int, val type: String, val entityId: Int) {
    /** Votes by user id. */
    val votes = mutableMapOf<Int, String>()
}

class StubComment(val id: Int, val discussion: StubDiscussion, val owner: Map<String, Any?>, val answerTo: Map<String, Any?>?,
                  var message: String, val time: Long, val parentId: Int) {
    val votes = mutableMapOf<Int, String>()
}

class Discussions {
    val list = mutableListOf<StubDiscussion>()
    val comments = mutableListOf<StubComment>()
    /** Bookmarked discussions and comments by user id, newest first. */
    val bookmarks = mutableMapOf<Int, MutableList<StubDiscussion>>()
    val commentBookmarks = mutableMapOf<Int, MutableList<StubComment>>()
    /** Uploaded pictures by key. */
    val images = mutableMapOf<String, ByteArray>()
    /** When each user (by id) last marked each discussion read. */
    val lastRead = mutableMapOf<Pair<Int, StubDiscussion>, Long>()
    /** An area's own way to show its entity of a type to the caller, by id (else the entity's GET route answers). */
    val entities = mutableMapOf<String, Call.(Int) -> Map<String, Any?>?>()
    private var lastId = 0

    fun discussionOf(type: String, entityId: Int) = list.firstOrNull { it.type == type && it.entityId == entityId }
        ?: StubDiscussion(++lastId, type, entityId).also { list += it }

    fun addComment(d: StubDiscussion, owner: Map<String, Any?>, answerTo: Map<String, Any?>?, message: String, time: Long, parentId: Int) =
        StubComment(++lastId, d, owner, answerTo, message, time, parentId).also { comments += it }

    /** Adds a seed comment with its votes and replies to [d]. */
    fun addSeed(d: StubDiscussion, c: SeedComment, parent: StubComment? = null) {
        val owner = with(c.owner) { mapOf("id" to id, "displayName" to displayName, "level" to level, "city" to city) }
        val added = addComment(d, owner, parent?.owner, c.message, c.time, parent?.id ?: 0)
        c.votes.forEach { (userId, vote) -> added.votes[userId.toInt()] = vote }
        c.replies.forEach { addSeed(d, it, added) }
    }

    /** The comments of others in [d] since [userId] last marked it read (all of them if never). */
    fun newCount(d: StubDiscussion, userId: Int) =
        comments.count { it.discussion == d && it.owner["id"] != userId && it.time > (lastRead[userId to d] ?: 0L) }

    fun repliesOf(c: StubComment) = comments.filter { it.parentId == c.id }.sortedBy { it.time }

    fun likes(votes: Map<Int, String>, userId: Int) =
        mapOf("count" to votes.values.sumOf { if (it in NEGATIVE) -1L else 1L }, "status" to (votes[userId] ?: ""))

    fun json(d: StubDiscussion, userId: Int) = mapOf("id" to d.id, "type" to d.type, "likes" to likes(d.votes, userId))

    fun json(c: StubComment, userId: Int): Map<String, Any?> = mapOf(
        "id" to c.id, "time" to c.time, "message" to c.message, "owner" to c.owner, "answerTo" to c.answerTo,
        "attributes" to mapOf("answer" to ("SOLUTION" in c.votes.values), "useful" to ("HELPFUL" in c.votes.values)),
        "parentCommentId" to c.parentId, "likes" to likes(c.votes, userId),
        "childrenComments" to if (c.parentId == 0) repliesOf(c).map { json(it, userId) } else null)
}

val StubServer.discussions: Discussions get() = area("discussions") { Discussions() }

/** A user as a comment shows its owner. */
fun User.owner(): Map<String, Any?> = mapOf("id" to id, "key" to fields["key"], "pictureUrl" to fields["pictureUrl"],
    "displayName" to name, "country" to fields["country"], "city" to fields["city"], "level" to fields["level"],
    "sublevel" to fields["sublevel"])

fun StubServer.discussionRoutes() {
    val state = discussions
    val json = moshi.adapter(Any::class.java)
    seedList<SeedDiscussion>("discussions").forEach { s -> s.comments.forEach { state.addSeed(state.discussionOf(s.type, s.entityId), it) } }
    val lectures = seedList<SeedQuest>("quests").flatMap { q -> q.levels.flatMap { it.lectures } }
    @Suppress("UNCHECKED_CAST")
    fun seedKey(name: String, id: Int) = (seed[name] as List<Map<String, Any?>>?).orEmpty().firstOrNull { it["id"] == id.toDouble() }?.get("key")
    /** The path of the entity's own GET route, by the id its discussion has. */
    fun entityPath(type: String, id: Int) = when (type) {
        "LECTURE" -> "lectures/lecture" + lectures.firstOrNull { it.id == id }?.key
        "TASK" -> "tasks/task" + seedKey("tasks", id)
        "QUIZ" -> "quizzes/quiz" + seedKey("quizzes", id)
        "QUESTION" -> "questions/question$id"
        "FORUM_QUESTION" -> "forum/$id"
        "POST" -> "posts/post$id"
        else -> null
    }

    fun Call.discussion() = state.list.firstOrNull { it.id == path("id").toInt() } ?: fail(404, "INVALID_ARGUMENT")
    fun Call.comment() = state.comments.firstOrNull { it.id == path("commentId").toInt() } ?: fail(404, "INVALID_ARGUMENT")
    fun Call.ownComment() = comment().also { if (it.owner["id"] != user.id) fail(403, "ACCESS_DENIED") }
    fun Call.vote(votes: MutableMap<Int, String>) = (body()["status"] as String?)?.let { votes[user.id] = it } ?: votes.remove(user.id)
    fun publish(c: StubComment, event: String, body: Any) = stomp.publish("/topic/discussion/${c.discussion.id}/comments/$event", json.toJson(body))
    fun Call.entity(d: StubDiscussion) = (state.entities[d.type]?.invoke(this, d.entityId)
        ?: entityPath(d.type, d.entityId)?.let { server.answerOf(this, it) } ?: mapOf("id" to d.entityId)) as Map<*, *>

    get("ws") { stomp.upgrade() }
    KINDS.forEach { (kind, type) -> get("discussions/$kind{id}") { state.json(state.discussionOf(type, path("id").toInt()), user.id) } }
    get("discussions/comment{commentId}") { state.json(comment().discussion, user.id) }
    get("discussions/discussion{id}/comments") {
        val d = discussion()
        val top = state.comments.filter { it.discussion == d && it.parentId == 0 }
        val sorted = when (query("order")) {
            "POPULAR" -> top.sortedByDescending { state.likes(it.votes, 0)["count"] as Long }
            "CREATED_TIME_ASC" -> top.sortedBy { it.time }
            else -> top.sortedByDescending { it.time }
        }
        // The next page starts after the thread of the last comment shown (a reply stands for its thread).
        val after = query("last_comment_id")?.toInt()?.let { id -> state.comments.firstOrNull { it.id == id } }
            ?.let { if (it.parentId == 0) it.id else it.parentId }
        val rest = if (after == null) sorted else sorted.dropWhile { it.id != after }.drop(1)
        rest.take(query("limit")?.toInt() ?: rest.size).map { state.json(it, user.id) }
    }
    get("discussions/discussion{id}/comments/count") {
        val d = discussion()
        state.comments.count { it.discussion == d && (query("firstLevelOnly") != "true" || it.parentId == 0) }
    }
    post("discussions/discussion{id}/comments") {
        val d = discussion()
        val body = body()
        // A reply names the owner of a comment in this discussion.
        val answerTo = (body["replyToUserId"] as Double?)?.toInt()?.let { id ->
            state.comments.firstOrNull { it.discussion == d && it.owner["id"] == id }?.owner ?: fail(400, "INVALID_ARGUMENT")
        }
        val c = state.addComment(d, user.owner(), answerTo, body["message"] as String, System.currentTimeMillis(),
            (body["parentCommentId"] as Double?)?.toInt() ?: 0)
        publish(c, "added", state.json(c, 0))
        state.json(c, user.id)
    }
    post("discussions/discussion{id}/comments/{commentId}") {
        val c = ownComment()
        c.message = body()["message"] as String
        publish(c, "updated", state.json(c, 0))
        state.json(c, user.id)
    }
    delete("discussions/discussion{id}/comments/{commentId}") {
        val c = ownComment()
        state.comments.removeAll { it == c || it.parentId == c.id }
        publish(c, "deleted", c.id)
        true
    }
    post("discussions/discussion{id}/comments/{commentId}/likes") { comment().let { vote(it.votes); state.likes(it.votes, user.id) } }
    post("discussions/discussion{id}/likes") { discussion().let { vote(it.votes); state.likes(it.votes, user.id) } }
    post("discussions/discussion{id}/read") { state.lastRead[user.id to discussion()] = System.currentTimeMillis(); true }
    post("images/add") { user; "image${state.images.size + 1}".also { state.images[it] = parts().first().second } }
    get("images/{name}") { state.images[path("name").substringBefore('.')] ?: fail(404, "INVALID_ARGUMENT") }

    get("bookmarks/bookmark{key}") { state.bookmarks[user.id].orEmpty().any { entity(it)["key"] == path("key") } }
    post("bookmarks/discussion{id}") {
        val d = discussion()
        val list = state.bookmarks.getOrPut(user.id) { mutableListOf() }
        if (!list.remove(d)) list.add(0, d)
        mapOf("type" to d.type, "commentsCount" to state.comments.count { it.discussion == d }, "likesInfo" to state.likes(d.votes, user.id))
    }
    get("bookmarks") {
        val search = query("query")?.lowercase() ?: ""
        if (query("type") == "COMMENT") page(state.commentBookmarks[user.id].orEmpty().filter { it in state.comments && search in it.message.lowercase() }
            .map { mapOf("entity" to state.json(it, user.id) + ("entityInfo" to mapOf("type" to it.discussion.type))) })
        else page(state.bookmarks[user.id].orEmpty().filter { it.type == query("type") }.map { d ->
            mapOf("type" to d.type, "entity" to entity(d), "commentsCount" to state.comments.count { it.discussion == d },
                "likesInfo" to state.likes(d.votes, user.id))
        }.filter { search in ((it["entity"] as Map<*, *>)["title"] as String? ?: "").lowercase() })
    }
}
