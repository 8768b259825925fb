/*
 * Holds a style-check outcome and extends TaskJobResult, so it can travel wherever a job result is
 * accepted.
 */
package ru.lanrafen.android.domain.entity.tasks.stylecheck

import com.squareup.moshi.Json
import ru.lanrafen.android.domain.entity.tasks.TaskJobResult

/**
 * stylecheckErrors defaults to null rather than an empty list.
 */
data class TaskStyleCheckResult(
    @Json(name = "stylecheckStatus") var stylecheckStatus: Boolean = false,
    @Json(name = "stylecheckOutput") var stylecheckOutput: String = "",
    @Json(name = "stylecheckErrors") var stylecheckErrors: List<TaskStyleCheckError>? = null
) : TaskJobResult() {
}
