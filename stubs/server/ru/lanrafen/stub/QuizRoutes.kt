/*
 * Backend stand-in (tests and the start command): the endpoints of quizzes and the start quiz.
 * The catalogue comes from quizzes.json ("quizzes"). The onboarding start quizzes are made here for each language:
 * part 1 of the profile questions in "startQuiz" (no right answers), part 2 the level test of 45 questions.
 * Each user's answers are kept per quiz; a quiz's status, its result and each answer's check are computed from them.
 */
package ru.lanrafen.stub

class SeedAnswer(val id: Int, val content: String, val right: Boolean = false)
class SeedQuestion(val id: Int, val title: String, val content: String = "", val explanation: String? = null, val answers: List<SeedAnswer>)
class SeedQuiz(val id: Int, val key: String, val type: String, val title: String, val pictureUrl: String = "", val quest: String = "",
               val level: Int = 0, val lesson: Int = 0, val rating: Double = 0.0, val reward: Int = 0, val questions: List<SeedQuestion>)

/** A user's latest attempt at a quiz: its number and the answer given to each question id. */
class Attempt(val number: Int, val answers: MutableMap<Int, Int> = mutableMapOf())

class QuizState {
    val attempts = mutableMapOf<Pair<User, Int>, Attempt>()
    /** The quest each user was given at the end of the start quiz. */
    val assignedQuests = mutableMapOf<User, String>()
}

val StubServer.quizzes: QuizState get() = area("quizzes") { QuizState() }

/** Question [n] of the level test asks for n + n; the middle answer is right. */
private fun levelQuestion(n: Int) = SeedQuestion(n, "$n + $n = ?", answers = listOf(SeedAnswer(n * 10 + 1, "${2 * n - 1}"),
    SeedAnswer(n * 10 + 2, "${2 * n}", right = true), SeedAnswer(n * 10 + 3, "${2 * n + 1}")))

fun StubServer.quizRoutes() {
    val catalogue = seedList<SeedQuiz>("quizzes")
    val quests = seedList<SeedQuest>("quests")
    val profileQuestions = seedList<SeedQuestion>("startQuiz")
    val start = listOf("", "ua.", "en.").flatMapIndexed { i, language ->
        listOf(SeedQuiz(901 + 2 * i, "${language}quiz.start.1", "QUIZ", "Start", questions = profileQuestions),
            SeedQuiz(902 + 2 * i, "${language}quiz.start.2", "TEST", "Level test", questions = (1..45).map { levelQuestion(it) }))
    }
    val all = catalogue + start

    fun SeedQuestion.right() = answers.filter { it.right }.map { it.id }
    /** A question without right answers (a profile question) takes any answer as correct. */
    fun SeedQuestion.status(a: Attempt?) = a?.answers?.get(id).let { answer ->
        if (answer == null) "PRISTINE" else if (right().isEmpty() || answer in right()) "CORRECT" else "WRONG"
    }
    fun User.quizJson(q: SeedQuiz): Map<String, Any?> {
        val a = quizzes.attempts[this to q.id]
        val passed = q.questions.count { it.status(a) == "CORRECT" }
        val closed = a != null && a.answers.size == q.questions.size
        return mapOf("id" to q.id, "key" to q.key, "type" to q.type, "title" to q.title, "pictureUrl" to q.pictureUrl,
            "level" to q.level, "lesson" to q.lesson, "rating" to q.rating, "reward" to q.reward,
            "userQuiz" to mapOf("status" to if (a == null) "AVAILABLE" else if (closed) "CLOSED" else "IN_PROGRESS",
                "resultStatus" to if (!closed) "" else if (3 * passed >= 2 * q.questions.size) "PASSED" else "FAILED",
                "attempt" to (a?.number ?: 0), "questionsTotalCount" to q.questions.size,
                "questionsVoteCount" to (a?.answers?.size ?: 0), "questionsPassedCount" to passed))
    }
    discussions.entities["QUIZ"] = { id -> all.firstOrNull { it.id == id }?.let { user.quizJson(it) } }
    fun Call.quizOf(name: String) = all.firstOrNull { it.key == path(name) || it.id.toString() == path(name) } ?: fail(404, "QUIZ_NOT_FOUND")

    // The quizzes screen filters by quest key and level; a lecture asks for its own by quest id, level and lesson.
    get("quizzes") {
        val u = user
        val quest = query("quest") ?: query("questId")?.let { id -> quests.firstOrNull { it.id.toString() == id }?.key ?: "" }
        val level = query("level") ?: query("difficulty_level")
        catalogue.filter { q ->
            query("query").let { it == null || q.title.contains(it, true) } && (quest == null || quest == q.quest) &&
                (level == null || level == q.level.toString()) && query("lectureId").let { it == null || it == q.lesson.toString() }
        }.map { u.quizJson(it) }.filter { query("status").let { s -> s.isNullOrEmpty() || s == (it["userQuiz"] as Map<*, *>)["status"] } }
    }
    get("quizzes/quiz{key}") { user.quizJson(quizOf("key")) }
    // Starting a new attempt (the first, or after a closed one) clears the answers; an open attempt goes on.
    post("quizzes/quiz{key}/start") {
        val q = quizOf("key")
        val u = user
        val a = quizzes.attempts[u to q.id]
        if (a == null || a.answers.size == q.questions.size) quizzes.attempts[u to q.id] = Attempt((a?.number ?: 0) + 1)
        u.quizJson(q)
    }
    get("quizzes/quiz{id}/questions") {
        val q = quizOf("id")
        val a = quizzes.attempts[user to q.id]
        q.questions.mapIndexed { i, it ->
            mapOf("id" to it.id, "type" to "SELECT_ONE", "questionIndex" to i, "title" to it.title, "content" to it.content,
                "userAnswerStatus" to it.status(a), "answers" to it.answers.map { v -> mapOf("id" to v.id, "content" to v.content) })
        }
    }
    post("quizzes/quiz{id}/questions/{questionId}/complete") {
        val q = quizOf("id")
        val question = q.questions.firstOrNull { it.id.toString() == path("questionId") } ?: fail(404, "QUIZ_QUESTION_NOT_FOUND")
        val ids = (body()["answerIDs"] as List<*>).map { (it as Number).toInt() }
        if (ids.isEmpty()) fail(400, "NO_ANSWERS_FOR_QUIZ_QUESTION")
        if (ids.any { id -> question.answers.none { it.id == id } }) fail(400, "ANSWER_NOT_CORRELATE_WITH_QUIZ_QUESTION")
        quizzes.attempts.getOrPut(user to q.id) { Attempt(1) }.answers[question.id] = ids.first()
        ids.map { mapOf("answerId" to it, "isCorrect" to question.right().takeIf { r -> r.isNotEmpty() }?.contains(it),
            "explanation" to question.explanation) }
    }
    post("me/contentLanguage") { user.fields["contentLanguage"] = body()["language"]; true }
    // The start quiz's end: the user gets the first quest, or the next one for each five right answers of the level test.
    post("auth/quest") {
        val u = user
        val right = start.filter { it.type == "TEST" }.sumOf { q -> q.questions.count { it.status(quizzes.attempts[u to q.id]) == "CORRECT" } }
        quests[minOf(right / 5, quests.lastIndex)].key.also { quizzes.assignedQuests[u] = it }
    }
}
