/*
 * Pairs an int title and an int icon with a status string.
 */
package ru.lanrafen.android.domain.entity.additional

data class LikeItem(
    var title: Int,
    var icon: Int,
    var status: String
)
