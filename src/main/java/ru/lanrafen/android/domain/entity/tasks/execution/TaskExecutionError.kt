/*
 * Holds one runtime error from a task run, decoded by Moshi from JSON keys spelled like the
 * properties; each field defaults to empty or zero.
 */
package ru.lanrafen.android.domain.entity.tasks.execution

import com.squareup.moshi.Json

data class TaskExecutionError(
    @Json(name = "exceptionClassName") var exceptionClassName: String = "",
    @Json(name = "trace") var trace: String = "",
    @Json(name = "lineNumber") var lineNumber: Long = 0L,
    @Json(name = "fileName") var fileName: String = "",
    @Json(name = "methodName") var methodName: String = "",
    @Json(name = "recommendation") var recommendation: String = ""
)
