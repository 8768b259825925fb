/*
 * Holds the outcome of validating a task: a pass flag, the requirement list, the reward, and
 * attempt statistics, all mapped from JSON by Moshi field names.
 */
package ru.lanrafen.android.domain.entity.tasks.validation

import com.squareup.moshi.Json

import ru.lanrafen.android.domain.entity.tasks.compilation.TaskCompilationResult

/**
 * It extends TaskCompilationResult through that class's no-argument constructor, so it can be used
 * where a compilation result is expected; the list and each entry in it may be null.
 */
data class TaskValidationResult(
        @Json(name = "validationStatus") var validationStatus: Boolean = false,
        @Json(name = "validationRequirements") var validationRequirements: List<TaskValidationRequirement?>? = null,
        @Json(name = "rewardDarkMatter") var rewardDarkMatter: Int = 0,
        @Json(name = "yourAttempts") var yourAttempts: Int = 0,
        @Json(name = "averageAttempts") var averageAttempts: Double = 0.0,
        @Json(name = "youBetterThen") var youBetterThen: Int = 0,
        @Json(name = "userSolvedCount") var userSolvedCount: Int = 0
) : TaskCompilationResult()
