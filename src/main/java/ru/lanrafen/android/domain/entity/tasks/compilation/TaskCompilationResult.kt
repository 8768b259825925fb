/*
 * Adds the compilation outcome to TaskJobResult: a success flag, the compiler output and a list of
 * TaskCompilationError that defaults to null.
 */
package ru.lanrafen.android.domain.entity.tasks.compilation

import com.squareup.moshi.Json

import ru.lanrafen.android.domain.entity.tasks.TaskJobResult

open class TaskCompilationResult: TaskJobResult() {
    @Json(name = "compilationStatus") var compilationStatus: Boolean = false
    @Json(name = "compilationOutput") var compilationOutput: String = ""
    @Json(name = "compilationErrors") var compilationErrors: List<TaskCompilationError>? = null

    /**
     * Prints only the three compilation fields, none from TaskJobResult.
     */
    override fun toString(): String {
        return "TaskCompilationResult(compilationStatus=$compilationStatus, compilationOutput='$compilationOutput', compilationErrors=$compilationErrors)"
    }
}
