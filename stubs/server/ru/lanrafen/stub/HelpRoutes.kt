/*
 * Backend stand-in (tests and the start command): the endpoints of help questions and the forum.
 * Questions and forum questions live in memory, seeded from help.json; only their author may edit or delete them.
 * Lists are filtered (ALL / MY, query, task, quest, level, status), ordered and paged by page index (`offset`).
 * A question names a task of tasks.json and may carry the asker's saved solution of it (TaskRoutes' progress).
 * Likes and comments counts are those of the entity's discussion (DiscussionRoutes).
 */
package ru.lanrafen.stub

class SeedAuthor(val id: Int, val displayName: String, val city: String = "", val level: Int = 0, val pictureUrl: String = "")
class SeedEntry(val title: String, val content: String, val author: SeedAuthor, val task: String? = null,
                val status: String = "PUBLIC", val likes: Int = 0, val time: Long = 0)

/** A help question or a forum question; `taskInfo` and `solution` only for help questions. */
class Entry(val id: Int, var title: String, var content: String, val author: Map<String, Any?>, val authorId: Int,
            var taskInfo: Map<String, Any?>?, val createTime: Long, var updateTime: Long, var status: String,
            val likes: Int = 0, var solution: Any? = null, var visibility: String = "PUBLIC") {
    val description get() = content.replace(Regex("<[^>]*>"), "").take(200)
}

class HelpState(val questions: MutableList<Entry>, val forum: MutableList<Entry>) {
    var nextId = 1000
    var clock = System.currentTimeMillis()
}

val StubServer.help: HelpState get() = area("help")

private fun SeedAuthor.json() = mapOf("id" to id, "key" to "user$id", "pictureUrl" to pictureUrl, "displayName" to displayName,
    "country" to "", "city" to city, "level" to level, "sublevel" to 0)

fun StubServer.helpRoutes() {
    fun taskInfo(key: String?) = tasks.firstOrNull { it.key == key }?.let {
        mapOf("id" to it.id, "key" to key, "title" to it.title, "questKey" to it.quest, "level" to it.level, "lessonKey" to "",
            "lesson" to it.lesson, "type" to it.type)
    }
    fun seeded(key: String, first: Int) = seedList<SeedEntry>(key).mapIndexed { i, it ->
        Entry(first + i, it.title, it.content, it.author.json(), it.author.id, taskInfo(it.task), it.time, it.time, it.status, it.likes)
    }.toMutableList()
    area("help") { HelpState(seeded("helpQuestions", 1), seeded("forumQuestions", 501)) }

    fun Call.likes(type: String, e: Entry) = discussions.likes(discussions.discussionOf(type, e.id).votes, user.id)
        .let { it + ("count" to (it["count"] as Long) + e.likes) }
    fun Call.commentsCount(type: String, e: Entry) = discussions.discussionOf(type, e.id).let { d -> discussions.comments.count { it.discussion == d } }
    fun Call.questionJson(e: Entry) = mapOf("id" to e.id, "key" to "question${e.id}", "userInfo" to e.author,
        "taskInfo" to e.taskInfo, "title" to e.title, "description" to e.description, "content" to e.content,
        "createTime" to e.createTime, "updateTime" to e.updateTime, "type" to if (e.taskInfo != null) "TASK_QUESTION" else "QUESTION",
        "status" to e.status, "rating" to 0.0, "viewsCount" to 0, "commentsCount" to commentsCount("QUESTION", e),
        "likesInfo" to likes("QUESTION", e), "visibilityStatus" to e.visibility, "taskSolutionInfo" to e.solution)
    fun Call.forumJson(e: Entry) = mapOf("id" to e.id, "key" to "forum${e.id}", "title" to e.title, "description" to e.description,
        "content" to e.content, "status" to e.status, "visibilityStatus" to e.visibility, "createdTime" to e.createTime,
        "updatedTime" to e.updateTime, "userInfo" to e.author, "rating" to 0.0, "viewsCount" to 0,
        "commentsCount" to commentsCount("FORUM_QUESTION", e), "likesInfo" to likes("FORUM_QUESTION", e))
    discussions.entities["QUESTION"] = { id -> help.questions.firstOrNull { it.id == id }?.let { questionJson(it) } }
    discussions.entities["FORUM_QUESTION"] = { id -> help.forum.firstOrNull { it.id == id }?.let { forumJson(it) } }

    /** The caller's saved solution of the task, as a question carries it; 400 when there is none to attach. */
    fun Call.solutionOf(key: String): Map<String, Any?> {
        val task = tasks.firstOrNull { it.key == key } ?: fail(404, "TASK_NOT_FOUND")
        val progress = taskProgress(user, key)
        if (progress.status == "SOLVED") fail(400, "QUESTION_TASK_SOLVED")
        val files = progress.files ?: fail(400, "TASK_SAVE_NOT_FOUND")
        return mapOf("conditionHtml" to "<p>${task.condition}</p>",
            "userSolution" to mapOf("files" to files, "updatedTime" to progress.updatedTime),
            "requirementsStatuses" to task.requirements.map { mapOf("status" to "UNKNOWN", "description" to it.description, "premiumRequired" to "") })
    }
    fun Call.find(list: List<Entry>) = list.firstOrNull { it.id == path("id").toInt() } ?: fail(404, "INVALID_ARGUMENT")
    fun Call.own(list: List<Entry>) = find(list).also { if (it.authorId != user.id) fail(403, "ACCESS_DENIED") }
    fun Call.matches(e: Entry) = query("query").let { q ->
        q == null || listOf(e.title, e.content).any { it.contains(q, ignoreCase = true) }
    }
    /** One page of the entries in the order asked for (RELEVANCE: the latest activity first). */
    fun Call.ordered(type: String, list: List<Entry>) = page(when (query("order")) {
        "POPULAR" -> list.sortedByDescending { likes(type, it)["count"] as Long }
        "NEW" -> list.sortedByDescending { it.createTime }
        "OLD" -> list.sortedBy { it.createTime }
        else -> list.sortedByDescending { it.updateTime }
    })
    /** Applies the request's fields (those it sends) to [e]: title, content, status, and a question's task and solution. */
    fun Call.edit(e: Entry) = e.apply {
        val text = body()
        (text["title"] as String?)?.let { title = it }
        (text["content"] as String?)?.let { content = it }
        (text["status"] as String?)?.let { status = it }
        if (text.containsKey("task")) taskInfo = taskInfo(text["task"] as String?)
        if (text.containsKey("attachSolution")) solution = if (text["attachSolution"] == true) solutionOf(text["task"] as String) else null
        updateTime = ++help.clock
    }
    fun Call.create(list: MutableList<Entry>, status: String) = with(help) {
        edit(Entry(nextId++, "", "", user.owner(), user.id, null, ++clock, clock, status)).also { list += it }
    }
    fun Call.remove(list: MutableList<Entry>) = own(list).also { list.remove(it); it.visibility = "DELETED" }

    get("questions") {
        val u = user
        ordered("QUESTION", help.questions.filter { e ->
            (query("filter") != "MY" || e.authorId == u.id) && matches(e) &&
                query("task").let { it == null || it == e.taskInfo?.get("key") } &&
                query("quest").let { it == null || it == e.taskInfo?.get("questKey") } &&
                query("level").let { it == null || it == e.taskInfo?.get("level").toString() } &&
                query("status").let { it == null || it == e.status }
        }).map { questionJson(it) }
    }
    get("questions/question{id}") { questionJson(find(help.questions)) }
    post("questions") { questionJson(create(help.questions, "NEW")) }
    post("questions/question{id}") { questionJson(edit(own(help.questions))) }
    delete("questions/question{id}") { questionJson(remove(help.questions)) }
    get("questions/files") { solutionOf(query("questionId")!!) }
    get("tasks/titles") {
        val q = query("query").orEmpty()
        tasks.filter { it.title.contains(q, ignoreCase = true) || it.key.contains(q, ignoreCase = true) }
            .take(query("limit")?.toInt() ?: tasks.size).map { mapOf("key" to it.key, "title" to it.title) }
    }

    get("forum") { ordered("FORUM_QUESTION", help.forum.filter { matches(it) }).map { forumJson(it) } }
    get("forum/{id}") { forumJson(find(help.forum)) }
    post("forum") { forumJson(create(help.forum, "PUBLIC")) }
    post("forum/{id}") { forumJson(edit(own(help.forum))) }
    delete("forum/{id}") { forumJson(remove(help.forum)) }
}
