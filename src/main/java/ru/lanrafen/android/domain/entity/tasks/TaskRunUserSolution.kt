/*
 * Bundles the job types, solution files and input data of a task run, with JSON keys fixed by
 * @Json.
 */
package ru.lanrafen.android.domain.entity.tasks

import com.squareup.moshi.Json

data class TaskRunUserSolution(
    @Json(name = "jobTypes") var jobTypes: MutableList<String>,
    @Json(name = "files") var files: MutableList<TaskFile>,
    @Json(name = "inputData" ) var inputData : String = ""
)
