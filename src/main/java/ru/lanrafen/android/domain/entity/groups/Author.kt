/*
 * Describes a user shown as an author. Moshi maps it from JSON by field name, and Parcelable is
 * implemented by hand so it can travel in an Android Parcel.
 */
package ru.lanrafen.android.domain.entity.groups

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class Author(

	@Json(name = "userId")
	var userId: Int = 0,

	@Json(name = "displayName")
	var displayName: String = "",

	@Json(name = "pictureUrl")
	var pictureUrl: String = "",

	@Json(name = "city")
	var city: String = "",

	@Json(name = "level")
	var level: Int = 0
) : Parcelable {

	override fun describeContents() = 0

	/**
	 * Fields are written in the same order that createFromParcel reads them back.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
		writeInt(userId)
		writeString(displayName)
		writeString(pictureUrl)
		writeString(city)
		writeInt(level)
	}

	companion object CREATOR : Parcelable.Creator<Author> {
		/**
		 * The non-null assertions rely on writeToParcel writing the three strings from non-null
		 * properties.
		 */
		override fun createFromParcel(parcel: Parcel) = Author(
			parcel.readInt(),
			parcel.readString()!!,
			parcel.readString()!!,
			parcel.readString()!!,
			parcel.readInt()
		)

		override fun newArray(size: Int) = arrayOfNulls<Author?>(size)
	}
}
