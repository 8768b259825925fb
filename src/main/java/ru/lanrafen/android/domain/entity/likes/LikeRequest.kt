/*
 * Request body carrying an optional like status; it is null unless given.
 */
package ru.lanrafen.android.domain.entity.likes

data class LikeRequest(val status: String? = null)
