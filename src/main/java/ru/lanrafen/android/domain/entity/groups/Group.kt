/*
 * Models a group along with the current user's membership and discussion info. Moshi decodes it
 * from JSON by field name, and Parcelable is implemented by hand. Each nullable nested object is
 * written after a 1 or 0 presence flag. createFromParcel reads every field in exactly the order
 * writeToParcel writes it.
 */
package ru.lanrafen.android.domain.entity.groups

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

import ru.lanrafen.android.domain.entity.discussions.UserDiscussion

data class Group(

	@Json(name = "id")
	var id: Int = 0,

	@Json(name = "key")
	var key: String = "",

	@Json(name = "type")
	var type: String = "",

	@Json(name = "title")
	var title: String = "",

	@Json(name = "description")
	var description: String = "",

	@Json(name = "pictureUrl")
	var pictureUrl: String = "",

	@Json(name = "avatarUrl")
	var avatarUrl: String = "",

	@Json(name = "usersCount")
	var usersCount: Int = 0,

	@Json(name = "meGroupInfo")
	var meGroupInfo: MeGroup? = null,

	@Json(name = "levelToEditor")
	var levelToEditor: Int = 0,

	@Json(name = "visibilityStatus")
	var visibilityStatus: String = "",

	@Json(name = "userDiscussionInfo")
	var userDiscussion: UserDiscussion? = null,

	@Json(name = "commentsCount")
	var commentsCount: Int = 0
) : Parcelable {

	/**
	 * Есть ли новые комментарии для группы
	 */
	fun hasNewComments(): Boolean {
		// Elvis binds tighter than the comparison, so this is (count ?: 0) > 0: a missing
		// userDiscussion gives false.
		return userDiscussion?.newCommentsCount ?: 0 > 0
	}

	/**
	 * Состоит ли пользователь в участниках группы
	 */
	fun isGroupMember(): Boolean {
		// Membership depends only on whether meGroupInfo was sent.
		return meGroupInfo != null
	}

	override fun describeContents() = 0

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.run {
			writeInt(id)
			writeString(key)
			writeString(type)
			writeString(title)
			writeString(description)
			writeString(pictureUrl)
			writeString(avatarUrl)
			writeInt(usersCount)
			// A 1 flag comes before the nested MeGroup data, and 0 stands for null.
			meGroupInfo?.let {
				writeInt(1)
				it.writeToParcel(this, 0)
			} ?: writeInt(0)
			writeInt(levelToEditor)
			writeString(visibilityStatus)
			userDiscussion?.let {
				writeInt(1)
				it.writeToParcel(this, 0)
			} ?: writeInt(0)
			writeInt(commentsCount)
		}
	}

	companion object CREATOR : Parcelable.Creator<Group> {
		override fun createFromParcel(parcel: Parcel): Group = with(parcel) {
			// takeIf passes the parcel through, and the flag read inside it decides whether to
			// parse the nested object, so the flag is consumed either way.
			Group(
				readInt(),
				readString()!!,
				readString()!!,
				readString()!!,
				readString()!!,
				readString()!!,
				readString()!!,
				readInt(),
				takeIf { readInt() != 0 }?.let { MeGroup.createFromParcel(it) },
				readInt(),
				readString()!!,
				takeIf { readInt() != 0 }?.let { UserDiscussion.createFromParcel(it) },
				readInt()
			)
		}

		override fun newArray(size: Int) = arrayOfNulls<Group?>(size)
	}
}
