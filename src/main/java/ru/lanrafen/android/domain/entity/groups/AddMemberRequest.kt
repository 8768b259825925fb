/*
 * Holds the single user id sent when adding a group member.
 */
package ru.lanrafen.android.domain.entity.groups

data class AddMemberRequest(
	var userId: Int
)
