/*
 * Request body whose properties map onto JSON keys through Moshi's Json annotations; every field
 * is nullable and defaults to null.
 */
package ru.lanrafen.android.domain.entity.questions

import com.squareup.moshi.Json

data class QuestionRequest(
    @Json(name = "title") var title: String? = null,
    @Json(name = "content") var content: String? = null,
    @Json(name = "task") var task: String? = null,
    @Json(name = "status") var status: String? = null,
    @Json(name = "attachSolution") var attachSolution: Boolean? = null
)
