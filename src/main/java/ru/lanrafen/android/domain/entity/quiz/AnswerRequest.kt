/*
 * The request body that sends the chosen answer ids to the server, serialized as the JSON array
 * answerIDs.
 */
package ru.lanrafen.android.domain.entity.quiz

import com.squareup.moshi.Json

data class AnswerRequest(
        @Json(name = "answerIDs") var answerIDs: IntArray
)
