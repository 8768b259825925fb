/*
 * Holds the outcome of running a task, one result field per stage plus an error code; @Json pins
 * each JSON key, so renaming a property leaves the wire format unchanged.
 */
package ru.lanrafen.android.domain.entity.tasks

import com.squareup.moshi.Json
import ru.lanrafen.android.domain.entity.tasks.compilation.TaskCompilationResult
import ru.lanrafen.android.domain.entity.tasks.execution.TaskExecutionResult
import ru.lanrafen.android.domain.entity.tasks.stylecheck.TaskStyleCheckResult
import ru.lanrafen.android.domain.entity.tasks.validation.TaskValidationResult

data class TaskRunResult (
    @Json(name = "executionResult" )  var executionResult : TaskExecutionResult?            = null,
    @Json(name = "validationResult")  var validationResult: TaskValidationResult?           = null,
    @Json(name = "styleCheckResult")  var styleCheckResult: TaskStyleCheckResult?           = null,
    @Json(name = "compilationResult") var compilationResult: TaskCompilationResult?   = null,
    @Json(name = "errorCode" )        var errorCode        : String                        = ""
)
