/*
 * Pairs a DiscussionComment with its Entity, read from the JSON keys commentInfo and entityInfo.
 */
package ru.lanrafen.android.domain.entity.discussions

import com.squareup.moshi.Json

data class LastDiscussionComment(
    @Json(name = "commentInfo") var comment: DiscussionComment = DiscussionComment(),
    @Json(name = "entityInfo") var entity: Entity = Entity()
)
