/*
 * Backend stand-in for the tests and the start: quests, their levels and lectures from seed.json ("quests"), with
 * each user's progress. A user opens lectures in order within a quest (paying the lecture's price in dark matter);
 * the lecture, level and quest states are computed from the lectures the user has opened; a lecture's content is
 * given only to a user who has opened it. A sale ("sale" in seed.json) is active until its last day.
 */
package ru.lanrafen.stub

class SeedQuest(val id: Int, val key: String, val title: String, val description: String = "", val content: String = "",
                val pictureUrl: String = "", val price: Int = 0, val levels: List<SeedLevel>)
class SeedLevel(val id: Int, val title: String, val pictureUrl: String = "", val coverUrl: String = "", val lectures: List<SeedLecture>)
class SeedLecture(val id: Int, val key: String, val title: String, val description: String = "", val content: String = "",
                  val teacher: String = "", val pictureUrl: String = "", val price: Int = 0, val rating: Double = 0.0)

/** A lecture at its place: level and lesson are 0-based indexes in the quest and the level. */
class Place(val quest: SeedQuest, val level: Int, val lesson: Int, val lecture: SeedLecture)

/** Every lecture at its place, in quest and level order; a test may add one to a level. */
val StubServer.places: MutableList<Place> get() = area("places")

fun StubServer.courseRoutes() {
    val quests = seedList<SeedQuest>("quests")
    val places = area("places") {
        quests.flatMap { q -> q.levels.flatMapIndexed { l, level -> level.lectures.mapIndexed { i, it -> Place(q, l, i, it) } } }.toMutableList()
    }

    fun Call.questOf() = quests.firstOrNull { it.key == path("key") } ?: fail(404, "QUEST_NOT_FOUND")
    fun Call.placeOf() = places.firstOrNull { it.lecture.key == path("key") } ?: fail(404, "LECTURE_NOT_FOUND")
    fun previous(p: Place) = places.getOrNull(places.indexOf(p) - 1)?.takeIf { it.quest == p.quest }
    fun next(p: Place) = places.getOrNull(places.indexOf(p) + 1)?.takeIf { it.quest == p.quest }
    fun User.opened(p: Place) = p.lecture.key in openedLectures
    fun User.reachable(p: Place) = previous(p)?.let { opened(it) } ?: true
    fun User.status(ps: List<Place>) = when {
        ps.all { opened(it) } -> "COMPLETED"
        ps.any { opened(it) } -> "IN_PROGRESS"
        reachable(ps.first()) -> "AVAILABLE"
        else -> "UNAVAILABLE"
    }

    fun User.lectureJson(p: Place) = with(p.lecture) {
        mapOf("id" to id, "key" to key, "pictureUrl" to pictureUrl, "title" to title, "description" to description,
            "content" to if (opened(p)) content else "", "teacher" to teacher, "price" to price, "rating" to rating,
            "userStatus" to if (opened(p)) "ASSIGNED" else "UNKNOWN",
            "quest" to mapOf("id" to p.quest.id, "key" to p.quest.key, "title" to p.quest.title, "level" to p.level, "lesson" to p.lesson),
            "level" to p.quest.levels[p.level].let { mapOf("id" to it.id, "title" to it.title) })
    }
    fun User.levelJson(q: SeedQuest, number: Int) = with(q.levels[number]) {
        val ps = places.filter { it.quest == q && it.level == number }
        mapOf("id" to id, "level" to number, "title" to title, "userLesson" to ps.count { opened(it) },
            "lessonsCount" to ps.size, "userStatus" to status(ps), "pictureUrl" to pictureUrl, "coverUrl" to coverUrl)
    }
    fun User.questJson(q: SeedQuest): Map<String, Any?> {
        val ps = places.filter { it.quest == q }
        val last = ps.lastOrNull { opened(it) }
        return mapOf("id" to q.id, "key" to q.key, "pictureUrl" to q.pictureUrl, "title" to q.title,
            "description" to q.description, "content" to q.content, "price" to q.price, "userStatus" to status(ps),
            "userLevel" to (last?.level ?: 0), "userLesson" to (last?.lesson ?: 0),
            "levelsCompleted" to q.levels.indices.count { l -> ps.filter { it.level == l }.all { opened(it) } },
            "levelsCount" to q.levels.size)
    }

    get("quests") { quests.map { user.questJson(it) } }
    get("quests/quest{key}") { user.questJson(questOf()) }
    get("quests/quest{key}/levels") { val q = questOf(); q.levels.indices.map { user.levelJson(q, it) } }
    get("quests/quest{key}/levels/{levelId}") {
        val q = questOf()
        user.levelJson(q, path("levelId").toInt().takeIf { it in q.levels.indices } ?: fail(404, "QUEST_LEVEL_NOT_FOUND"))
    }
    post("quests/quest{key}/levels/{level}/lessons/{lesson}/opened") {
        val q = questOf()
        val p = places.firstOrNull { it.quest == q && it.level == path("level").toInt() && it.lesson == path("lesson").toInt() }
            ?: fail(404, "QUEST_LESSON_NOT_FOUND")
        val u = user
        if (!u.opened(p)) {
            if (!u.reachable(p)) fail(400, "QUEST_PREVIOUS_LESSON_UNREACHABLE")
            if (u.blackMatter < p.lecture.price) fail(400, "NOT_ENOUGH_DARK_MATTER")
            u.blackMatter -= p.lecture.price
            u.openedLectures += p.lecture.key
        }
        u.questJson(q)
    }
    get("lectures") {
        val search = query("query")
        val found = places.filter { p ->
            (search == null || p.lecture.title.contains(search, true) || p.lecture.description.contains(search, true)) &&
                query("quest").let { it == null || it == p.quest.key } && query("level").let { it == null || it.toInt() == p.level }
        }
        page(found).map { user.lectureJson(it) }
    }
    get("lectures/lecture{key}") { user.lectureJson(placeOf()) }
    get("lectures/lecture{key}/previous") { previous(placeOf())?.let { user.lectureJson(it) } ?: emptyMap<String, Any>() }
    get("lectures/lecture{key}/next") { next(placeOf())?.let { user.lectureJson(it) } ?: emptyMap<String, Any>() }
    get("subscriptions/sale/active") { !java.time.LocalDate.now().isAfter(java.time.LocalDate.parse((seed["sale"] as Map<*, *>)["until"] as String)) }
    get("recommendations/lectures") {
        val u = user
        quests.mapNotNull { q -> places.firstOrNull { it.quest == q && !u.opened(it) && u.reachable(it) } }.map { u.lectureJson(it) }
    }
}
