/*
 * One group membership entry with status, position, rating and nested user data, mapped from JSON
 * by Moshi.
 */
package ru.lanrafen.android.domain.entity.groups

import com.squareup.moshi.Json

data class GroupMember(

	@Json(name = "id")
	var id: Int,

	@Json(name = "status")
	var status: String,

	@Json(name = "position")
	var position: Int,

	@Json(name = "rating")
	var rating: Int,

	@Json(name = "userInfo")
	var userInfo: GroupUser

)
