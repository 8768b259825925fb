/*
 * Request body for posting a forum question, serialised by Moshi; visibility defaults to PUBLIC.
 */
package ru.lanrafen.android.domain.entity.forum

import com.squareup.moshi.Json

data class ForumQuestionRequest(
    @Json(name = "title") var title: String = "",
    @Json(name = "content") var content: String = "",
    @Json(name = "visibilityStatus") val visibilityStatus: String = "PUBLIC"
)
