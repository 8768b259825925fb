/*
 * Carries the outcome of running a task: status, standard output, error output and parsed errors.
 * It extends TaskCompilationResult, so it can be passed wherever a compilation result is accepted.
 */
package ru.lanrafen.android.domain.entity.tasks.execution

import com.squareup.moshi.Json
import ru.lanrafen.android.domain.entity.tasks.compilation.TaskCompilationResult

/**
 * executionErrors defaults to null, so code reading it must handle null separately from an empty
 * list.
 */
data class TaskExecutionResult(
    @Json(name = "executionStatus") var executionStatus: Boolean = false,
    @Json(name = "executionOutput") var executionOutput: String = "",
    @Json(name = "executionErrorOutput") var executionErrorOutput: String = "",
    @Json(name = "executionErrors") var executionErrors: List<TaskExecutionError>? = null
) : TaskCompilationResult()
