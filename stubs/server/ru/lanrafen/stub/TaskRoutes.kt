/*
 * Backend stand-in (tests and the start command): the endpoints of tasks and the IDE. Tasks, their template
 * and solution files, requirements and tips come from tasks.json; each user's progress (status, saved files, attempts)
 * is kept per server. `run` compiles the submitted Java files with the JDK's javax.tools and runs the program in a
 * separate JVM with the console input, then checks the output against each requirement's expected text. A passing
 * check marks the task solved for the user and pays its reward in dark matter.
 */
package ru.lanrafen.stub

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.tools.DiagnosticCollector
import javax.tools.JavaFileObject
import javax.tools.SimpleJavaFileObject
import javax.tools.ToolProvider
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class SeedFile(val path: String, val text: String)
class SeedRequirement(val description: String, val expected: String, val recommendation: String = "")
class SeedTask(val id: Int, val key: String, val type: String, val title: String, val description: String = "",
               val teacher: String = "", val reward: Int = 0, val complexity: String = "EASY", val rating: Double = 0.0,
               val quest: String, val level: Int, val lesson: Int, val condition: String = "", val video: String = "",
               val videoSeconds: Int = 1, val inputData: String = "", val executionType: String = "",
               val files: List<SeedFile> = listOf(), val solution: List<SeedFile> = listOf(),
               val requirements: List<SeedRequirement> = listOf())
class SeedTip(val type: String, val priority: Int, val key: String, val name: String, val code: String)

/** One user's progress in one task. */
class TaskProgress(var status: String = "ASSIGNED", var files: List<Map<String, Any?>>? = null, var attempts: Int = 0,
                   var updatedTime: Long = 0)

/** Every user's progress, by user id and task key. */
private val StubServer.progress: MutableMap<Pair<Int, String>, TaskProgress> get() = area("taskProgress") { mutableMapOf() }

/** The progress of [user] in the task [key]. */
fun StubServer.taskProgress(user: User, key: String): TaskProgress =
    progress.getOrPut(user.id to key) { TaskProgress() }

private fun String.base64() = Base64.getEncoder().encodeToString(toByteArray())
private fun String.unbase64() = String(Base64.getDecoder().decode(this))

/** The outcome of compiling and running Java sources: compiler errors, or the program's output. */
private class JavaRun(val compiled: Boolean, val compilerOutput: String, val errors: List<Map<String, Any?>>,
                      val exitCode: Int = 0, val timedOut: Boolean = false, val output: String = "", val errorOutput: String = "")

/** Compiles [sources] (path to text) into a temp dir and runs the class that has a main method with [input] on stdin. */
private fun compileAndRun(sources: Map<String, String>, input: String): JavaRun {
    val dir = Files.createTempDirectory("task").toFile()
    try {
        val units = sources.map { (path, text) ->
            object : SimpleJavaFileObject(URI.create("string:///$path"), JavaFileObject.Kind.SOURCE) {
                override fun getCharContent(ignoreEncodingErrors: Boolean) = text
            }
        }
        val diagnostics = DiagnosticCollector<JavaFileObject>()
        val compiler = ToolProvider.getSystemJavaCompiler()
        val ok = compiler.getTask(null, null, diagnostics, listOf("-d", dir.path), null, units).call()
        val errors = diagnostics.diagnostics.filter { it.kind == javax.tools.Diagnostic.Kind.ERROR }
        if (!ok) return JavaRun(false, errors.joinToString("\n") { "${it.source.name.removePrefix("/")}:${it.lineNumber}: error: ${it.getMessage(null)}" },
            errors.map {
                mapOf("failCode" to 1, "compilerCode" to it.code, "compilerMessage" to it.getMessage(null),
                    "fileName" to it.source.name.removePrefix("/"), "errorPosition" to it.position, "errorColumn" to it.columnNumber,
                    "errorLine" to it.lineNumber, "startPosition" to it.startPosition, "endPosition" to it.endPosition)
            })
        val main = sources.entries.firstOrNull { it.value.contains("static void main") }?.key
            ?: return JavaRun(true, "", listOf(), exitCode = 1, errorOutput = "No main method")
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", dir.path,
            main.removeSuffix(".java").replace('/', '.')).start()
        process.outputStream.use { it.write(input.toByteArray()) }
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return JavaRun(true, "", listOf(), timedOut = true)
        }
        return JavaRun(true, "", listOf(), process.exitValue(), false,
            process.inputStream.reader().readText(), process.errorStream.reader().readText())
    } finally {
        dir.deleteRecursively()
    }
}

/** A silent MPEG audio clip of [seconds] (128 kbit/s, 44.1 kHz, mono frames of 1152 samples): the tasks' video. */
private fun silentClip(seconds: Int): ByteArray {
    val frame = ByteArray(417).also { byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0xC0.toByte()).copyInto(it) }
    return ByteArray(0).plus((1..seconds * 44100 / 1152).flatMap { frame.asList() })
}

/** The tasks the stand-in serves, seeded from tasks.json; a test may add some. */
val StubServer.tasks: MutableList<SeedTask> get() = area("tasks")

fun StubServer.taskRoutes() {
    val tasks = area("tasks") { seedList<SeedTask>("tasks").toMutableList() }
    val quests = seedList<SeedQuest>("quests")
    val tips = seedList<SeedTip>("tips")

    fun Call.taskOf() = tasks.firstOrNull { it.key == path("key") } ?: fail(404, "TASK_NOT_FOUND")
    fun files(files: List<SeedFile>) = files.map { mapOf("path" to it.path, "content" to it.text.base64()) }
    fun Call.taskJson(t: SeedTask): Map<String, Any?> {
        val progress = server.taskProgress(user, t.key)
        val quest = quests.first { it.key == t.quest }
        return mapOf("id" to t.id, "key" to t.key, "type" to t.type, "pictureUrl" to "", "title" to t.title,
            "description" to t.description, "teacher" to t.teacher, "reward" to t.reward, "complexity" to t.complexity,
            "rating" to t.rating, "userStatus" to progress.status, "premiumRequired" to "",
            "quest" to mapOf("id" to quest.id, "key" to quest.key, "title" to quest.title, "level" to t.level, "lesson" to t.lesson),
            "condition" to t.condition, "conditionHtml" to "<p>${t.condition}</p>",
            "videoLink" to if (t.video.startsWith("http")) t.video else if (t.video.isEmpty()) "" else "${server.url}media/${t.video}",
            "requirements" to t.requirements.map { mapOf("status" to "UNKNOWN", "description" to it.description, "premiumRequired" to "") })
    }
    fun template(t: SeedTask, files: List<Map<String, Any?>>, updatedTime: Long = 0) =
        mapOf("files" to files, "inputData" to t.inputData, "executionType" to t.executionType, "updatedTime" to updatedTime)
    /** Marks the task solved for the caller; the reward is paid the first time only. */
    fun Call.solve(t: SeedTask): Int {
        val progress = server.taskProgress(user, t.key)
        if (progress.status == "SOLVED") return 0
        progress.status = "SOLVED"
        user.blackMatter += t.reward
        return t.reward
    }

    discussions.entities["TASK"] = { id -> tasks.firstOrNull { it.id == id }?.let { taskJson(it) } }

    get("tasks") {
        val search = query("query")
        val quest = query("quest") ?: query("questId")
        val level = query("level") ?: query("difficulty_level")
        val found = tasks.filter { t ->
            (search == null || t.title.contains(search, true) || t.description.contains(search, true)) &&
                (quest == null || quest == t.quest) && (level == null || level.toInt() == t.level) &&
                query("lectureId").let { it == null || it.toInt() == t.lesson } &&
                query("status").let { it == null || it == server.taskProgress(user, t.key).status }
        }
        // The task lists page by item: `offset` is the number of tasks the list already holds.
        found.drop(query("offset")?.toInt() ?: 0).take(query("limit")?.toInt() ?: found.size).map { taskJson(it) }
    }
    get("tasks/task{key}") { taskJson(taskOf()) }
    get("tasks/task{key}/template") { val t = taskOf(); template(t, files(t.files)) }
    get("tasks/task{key}/files") {
        val t = taskOf()
        val progress = server.taskProgress(user, t.key)
        template(t, progress.files ?: files(t.files), progress.updatedTime)
    }
    get("tasks/task{key}/solution") { val t = taskOf(); template(t, files(t.solution)) }
    get("tasks/task{key}/reset") {
        val progress = server.taskProgress(user, taskOf().key)
        progress.files = null
        if (progress.status == "IN_PROGRESS") progress.status = "ASSIGNED"
        true
    }
    post("tasks/task{key}/validations/complete") {
        val t = taskOf()
        if (t.type != "TYPING" && t.type != "VIDEO") fail(400, "TASK_VALIDATION_ERROR")
        val progress = server.taskProgress(user, t.key)
        progress.attempts++
        mapOf("validationStatus" to true, "rewardDarkMatter" to solve(t), "yourAttempts" to progress.attempts, "validationRequirements" to listOf<Any>())
    }
    post("tasks/task{key}/run") {
        val t = taskOf()
        val request = body()
        @Suppress("UNCHECKED_CAST")
        val submitted = request["files"] as List<Map<String, Any?>>
        val jobs = request["jobTypes"] as List<*>
        val progress = server.taskProgress(user, t.key)
        progress.files = submitted
        progress.updatedTime = System.currentTimeMillis()
        if (progress.status == "ASSIGNED") progress.status = "IN_PROGRESS"
        val sources = submitted.filter { (it["path"] as String).endsWith(".java") }
            .associate { it["path"] as String to (it["content"] as String).unbase64() }
        if (sources.isEmpty()) fail(400, "TASK_NO_JAVA_FILES_ERROR")
        val run = compileAndRun(sources, request["inputData"] as String? ?: "")
        val result = mutableMapOf<String, Any?>("compilationResult" to mapOf("type" to "COMPILE", "taskKey" to t.key,
            "status" to if (run.compiled) "SUCCESS" else "FAILED", "compilationStatus" to run.compiled,
            "compilationOutput" to run.compilerOutput, "compilationErrors" to run.errors))
        if (!run.compiled || "EXECUTE" !in jobs) return@post result
        val executed = !run.timedOut && run.exitCode == 0
        result["executionResult"] = mapOf("type" to "EXECUTE", "taskKey" to t.key, "compilationStatus" to true,
            "status" to if (run.timedOut) "TIMEOUT" else if (executed) "SUCCESS" else "FAILED", "executionStatus" to executed,
            "executionOutput" to run.output, "executionErrorOutput" to run.errorOutput)
        if ("VALIDATE" !in jobs) return@post result
        progress.attempts++
        val checks = t.requirements.map { executed && run.output.contains(it.expected) }
        val passed = checks.all { it }
        val reward = if (passed) solve(t) else 0
        val solvedAttempts = server.progress.filter { it.key.second == t.key && it.value.status == "SOLVED" }.map { it.value.attempts }
        result["validationResult"] = mapOf("type" to "VALIDATE", "taskKey" to t.key, "validationStatus" to passed,
            "rewardDarkMatter" to reward, "yourAttempts" to progress.attempts,
            "averageAttempts" to if (solvedAttempts.isEmpty()) 0.0 else solvedAttempts.average(),
            "validationRequirements" to t.requirements.zip(checks).map { (r, ok) ->
                mapOf("status" to if (ok) "SUCCESS" else "FAILED", "description" to r.description, "premiumRequired" to "",
                    "recommendation" to mapOf("description" to r.recommendation, "teacher" to t.teacher, "premiumRequired" to ""))
            })
        result
    }
    get("tips") {
        tasks.firstOrNull { it.key == query("taskKID") } ?: fail(404, "TASK_NOT_FOUND")
        val priority = query("priority")?.toInt() ?: 1
        tips.filter { it.priority <= priority }
    }
    get("settings/study/format") { user.studyFormat }
    get("media/{name}") {
        val t = tasks.firstOrNull { it.video == path("name") } ?: fail(404, "TASK_NOT_FOUND")
        MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().write(silentClip(t.videoSeconds)))
    }
}
